/*
 * One config object serves both a filter and a servlet: getServletName and getFilterName return
 * the same name, and init parameters are read from the given map.
 */
package prirotor.server.impl;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public final class FilterServletConfig implements FilterConfig, ServletConfig {
  private final ServletContext servletContext;
  private final String name;
  private final HashMap<String, String> initParams;

  public FilterServletConfig(ServletContext servletContext, String name, HashMap<String, String> initParams) {
    this.servletContext = servletContext;
    this.name = name;
    // A null map becomes an empty one, so getInitParameter returns null and getInitParameterNames
    // yields no names. A non-null map is kept by reference, so later changes to it are visible
    // here.
    if (initParams == null) {
      this.initParams = new HashMap<String, String>();
    } else {
      this.initParams = initParams;
    }
  }

  @Override
  public final String getInitParameter(String paramName) {
    return initParams.get(paramName);
  }

  @Override
  public final Enumeration<String> getInitParameterNames() {
    return Collections.enumeration(initParams.keySet());
  }

  @Override
  public final ServletContext getServletContext() {
    return servletContext;
  }

  @Override
  public final String getServletName() {
    return name;
  }

  @Override
  public final String getFilterName() {
    return this.name;
  }
}
