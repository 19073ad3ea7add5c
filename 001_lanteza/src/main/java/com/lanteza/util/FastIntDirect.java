package com.lanteza.util;

/**
 * Table of int fields, held in memory
 */
public class FastIntDirect extends FastIntBuffer
{
}
