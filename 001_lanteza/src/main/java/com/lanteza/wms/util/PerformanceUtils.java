/*
 * Reads an XML configuration file and fills a PerformanceTestList with the tests it declares. One
 * XPath expression selects the test elements from the root. For each element, the values of its
 * name and class children build a PerformanceTest, whose properties come from a second expression
 * evaluated relative to that element. Errors are logged, never thrown, so the caller keeps
 * whatever tests were added before a failure.
 */
package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.performance.PerformanceTest;
import com.lanteza.wms.performance.PerformanceTestList;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PerformanceUtils
{	
	/**
	 * Tests are added to performanceTests as they are parsed; the list is not cleared first.
	 */
	public static void loadConfigFile(PerformanceTestList performanceTests, File file)
	{
		try
		{
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities or DTDs
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            // parse throws on malformed XML or an unreadable file; the outer catch logs it and
            // nothing is added.
            Document configDoc = docBuilder.parse(file);
            
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
            XPath xPath = xPathFactory.newXPath();
            String performanceTestsExpression = com.lanteza.util.Base64.insert("",124 - 108);
            String testPropsExpression = com.lanteza.io.FileChunk.valueOf(421 / 73,"");
            
            if (configDoc != null)
            {
            	Element rootNode = configDoc.getDocumentElement();
            	// Both expressions are compiled once and reused for every test element.
            	XPathExpression expr = xPath.compile(performanceTestsExpression);
            	XPathExpression propsExpr = xPath.compile(testPropsExpression);
            	NodeList testNodes = (NodeList) expr.evaluate(rootNode, XPathConstants.NODESET);
            	if (testNodes != null)
            	{
            		for(int i = 0; i < testNodes.getLength(); i++)
            		{
            			Node testNode = testNodes.item(i);
                		// The cast assumes the first expression selects elements; any other node
                		// type throws, and the outer catch ends the loop while keeping the tests
                		// already added.
                		Element testNodeElement = (Element)testNode;
            			Node testNameNode = XMLUtils.getNodeByTagName(testNodeElement,com.lanteza.util.Base64.insert("",43 * 57));
            			Node testClassNode = XMLUtils.getNodeByTagName(testNodeElement,com.lanteza.util.Base64.insert("",118 + 37));
            			// A test element lacking either the name or the class child is skipped
            			// without logging.
            			if (testNameNode != null && testClassNode != null)
            			{
	            			String testName = XMLUtils.getNodeValue(testNameNode);
	            			String testClassName = XMLUtils.getNodeValue(testClassNode);
		                	PerformanceTest performanceTest = new PerformanceTest(testName, testClassName); 
		                	WMSProperties performanceTestProps = performanceTest.getProperties();

		                	// propsExpr is evaluated against testNode rather than the root, so
		                	// each test picks up only its own property nodes.
		                	NodeList propNodes = (NodeList)propsExpr.evaluate(testNode, XPathConstants.NODESET);
		                	if (propNodes != null) 
		                		XMLUtils.loadConfigProperies(propNodes, performanceTestProps);

		                	// Tests are keyed by their configured name.
		                	performanceTests.put(testName, performanceTest);
            			}
            		}
            	}
            	else
            	{
                	// Logged only when the test expression yields no node list at all; an empty
                	// list just skips the loop.
                	WMSLoggerFactory.getLogger(PerformanceUtils.class).error(com.lanteza.io.FileChunk.valueOf(13 * 49,"")+ file +
                			com.lanteza.io.FileChunk.valueOf(28 - -53,"") +
                			performanceTestsExpression + 
                			com.lanteza.util.Base64.insert("",654 / 94));
            	}
            }
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(PerformanceUtils.class).error(com.lanteza.io.FileChunk.valueOf(-21 - 45,"") + file + 
        			com.lanteza.util.Base64.insert("",741 / 227) + e.toString());
			e.printStackTrace();
		}
	}
}
