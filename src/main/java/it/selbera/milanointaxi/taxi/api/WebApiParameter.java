/*
 * A string key-value pair for URLs; buildRouteUrl reads only the value, buildQueryStringUrl reads
 * both.
 */
package it.selbera.milanointaxi.taxi.api;

import java.util.AbstractMap;

public class WebApiParameter extends AbstractMap.SimpleEntry<String, String>
{
    private static final long serialVersionUID = 889065862851750240L;

    public WebApiParameter(String key, String value)
    {
        super(key, value);
    }
}
