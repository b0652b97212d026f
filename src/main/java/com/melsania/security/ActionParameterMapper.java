package com.melsania.security;

/**
 * Maps the names and values of HTML input fields (request parameters)
 * to the parameter names and values to be used for them.
 */
public
interface ActionParameterMapper
{
	/**
	 * Maps the name or value of an HTML input field (request parameter).
	 * 
	 * @param field    {String} the name of the HTML input field (request parameter) at hand
	 * @param value	   {String} the value of the HTML input field (request parameter) at hand
	 * @return		   {String} the name or value of the HTML input field (request parameter) to be used
	 */
	String	map( String field, String value );
	
} // interface ActionParameterMapper
