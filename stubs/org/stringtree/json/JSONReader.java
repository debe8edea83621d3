package org.stringtree.json;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Stand-in for the Stringtree JSON reader, which no package registry serves. It keeps the one
 * member that Graph and Table call and hands the parsing on to json-simple, which yields the
 * types their casts expect: HashMap for objects, ArrayList for arrays, Long for integers and
 * Double for numbers with a fraction.
 */
public class JSONReader
{
  public Object read(String string)
  {
    try
    {
      return new JSONParser().parse(string);
    }
    catch (ParseException e)
    {
      throw new IllegalArgumentException(e.toString(), e);
    }
  }
}
