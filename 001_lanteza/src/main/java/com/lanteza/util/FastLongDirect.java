package com.lanteza.util;

/**
 * Table of long fields, held in memory
 */
public class FastLongDirect extends FastLongBuffer
{
}
