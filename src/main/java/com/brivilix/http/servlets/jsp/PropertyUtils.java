package com.brivilix.http.servlets.jsp;

import com.brivilix.util.Debug;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;

/**
 * Sets and reads bean properties by name through JavaBeans introspection. Generated page code
 * calls it for jsp:setProperty and jsp:getProperty.
 */
public class PropertyUtils {
    /**
     * Copies each request parameter whose name matches a writable bean property. If the parameter
     * is absent or its first value is empty, the property is left as it was, so a blank form field
     * never overwrites a value.
     */
    public static void setPropertiesFromRequest(Object o, HttpServletRequest req) 
	throws IntrospectionException, InvocationTargetException, IllegalAccessException 
    {
	for (PropertyDescriptor pd : Introspector.getBeanInfo(o.getClass()).getPropertyDescriptors()) {
	    String[] values = req.getParameterValues(pd.getName());
	    if (pd.getWriteMethod() != null && values != null && values.length != 0 && values[0].length() != 0) {
		// An array-typed property takes all values of the parameter. A scalar property takes only
		// the first.
		if (pd.getPropertyType().isArray()) {
		    setProps(o, pd, values);
		} else {
		    setProp(o, pd, values[0]);
		}
	    }
	}
    }

    /**
     * Same as setPropertiesFromRequest, but only for property n, set from the request parameter p.
     * An unknown name does nothing.
     */
    public static void setPropertyFromRequestParameter(Object o, HttpServletRequest req, String n, String p) 
	throws IntrospectionException, InvocationTargetException, IllegalAccessException 
    {
	for (PropertyDescriptor pd : Introspector.getBeanInfo(o.getClass()).getPropertyDescriptors()) {
	    if (n.equals(pd.getName())) {
		String[] values = req.getParameterValues(p);
		if (values != null && values.length != 0 && values[0].length() != 0) {
		    Class<?> pt = pd.getPropertyType();
		    Debug.println("pt.isArray() = " + pt.isArray());
		    if (pt.isArray()) {
			setProps(o, pd, values);
		    } else {
			setProp(o, pd, values[0]);
		    }
		}
	    }
	}
    }

    /**
     * Sets property n from the string v. If no property has that name, no setter is called.
     */
    public static void setPropertyFromValue(Object o, String n, String v) 
	throws IntrospectionException, InvocationTargetException, IllegalAccessException 
    {
	for (PropertyDescriptor pd : Introspector.getBeanInfo(o.getClass()).getPropertyDescriptors()) {
	    if (n.equals(pd.getName())) {
		setProp(o, pd, v);
	    }
	}
    }

    /**
     * Converts v to the property's wrapper type, chosen by class name, then calls the write
     * method. A primitive type such as int is converted to its wrapper, which invoke unwraps.
     */
    public static void setProp(Object o, PropertyDescriptor pd, String v) 
        throws IntrospectionException, InvocationTargetException, IllegalAccessException {
	Class<?> pt = MethodType.methodType(pd.getPropertyType()).wrap().returnType();
	Method wm = pd.getWriteMethod();
	Object[] args = new Object[1];
	// The numeric valueOf calls throw NumberFormatException on text that does not parse, e.g.
	// "12a" for an Integer property.
	if (pt.getName().equals("java.lang.Boolean")) {
	    args[0] = Boolean.valueOf(v);
	} else if (pt.getName().equals("java.lang.Integer")) {
	    args[0] = Integer.valueOf(v);
	} else if (pt.getName().equals("java.lang.Byte")) {
	    args[0] = Byte.valueOf(v);
	} else if (pt.getName().equals("java.lang.Short")) {
	    args[0] = Short.valueOf(v);
	} else if (pt.getName().equals("java.lang.Long")) {
	    args[0] = Long.valueOf(v);
	} else if (pt.getName().equals("java.lang.Double")) {
	    args[0] = Double.valueOf(v);
	} else if (pt.getName().equals("java.lang.Float")) {
	    args[0] = Float.valueOf(v);
	} else if (pt.getName().equals("java.lang.String")) {
	    args[0] = v;
	}
	// An exception thrown by the setter arrives here wrapped in InvocationTargetException.
	wm.invoke(o, args);
    }

    /**
     * Array form of setProp. Each value is converted to the element wrapper type and request order
     * is kept, e.g. {"1","2"} becomes an Integer[] holding 1 and 2, or an int[] for an int array.
     */
    public static void setProps(Object o, PropertyDescriptor pd, String[] v) 
	throws IntrospectionException, InvocationTargetException, IllegalAccessException 
    {
	Class<?> et = pd.getPropertyType().getComponentType();
	Class<?> pt = MethodType.methodType(et).wrap().returnType();
	Method wm = pd.getWriteMethod();
	Object[] args = new Object[1];
	if (pt.getName().equals("java.lang.Boolean")) {
	    Boolean[] b = new Boolean[v.length]; args[0] = b;
	    for (int i = 0; i < v.length; i++) {
		b[i] = Boolean.valueOf(v[i]);
	    }
	} else if (pt.getName().equals("java.lang.Integer")) {
	    Integer[] b = new Integer[v.length]; args[0] = b;
	    for (int i = 0; i < v.length; i++) {
		b[i] = Integer.valueOf(v[i]);
	    }
	} else if (pt.getName().equals("java.lang.Byte")) {
	    Byte[] b = new Byte[v.length]; args[0] = b;
	    for (int i = 0; i < v.length; i++) {
		b[i] = Byte.valueOf(v[i]);
	    }
	} else if (pt.getName().equals("java.lang.Short")) {
	    Short[] b = new Short[v.length]; args[0] = b;
	    for (int i = 0; i < v.length; i++) {
		b[i] = Short.valueOf(v[i]);
	    }
	} else if (pt.getName().equals("java.lang.Long")) {
	    Long[] b = new Long[v.length]; args[0] = b;
	    for (int i = 0; i < v.length; i++) {
		b[i] = Long.valueOf(v[i]);
	    }
	} else if (pt.getName().equals("java.lang.Double")) {
	    Double[] b = new Double[v.length]; args[0] = b;
	    for (int i = 0; i < v.length; i++) {
		b[i] = Double.valueOf(v[i]);
	    }
	} else if (pt.getName().equals("java.lang.Float")) {
	    Float[] b = new Float[v.length]; args[0] = b;
	    for (int i = 0; i < v.length; i++) {
		b[i] = Float.valueOf(v[i]);
	    }
	} else if (pt.getName().equals("java.lang.String")) {
	    // The setter receives the same String[] that the request returned.
	    args[0] = v;
	}
	if (et.isPrimitive() && args[0] != null) {
	    Object a = Array.newInstance(et, v.length);
	    for (int i = 0; i < v.length; i++) {
		Array.set(a, i, Array.get(args[0], i));
	    }
	    args[0] = a;
	}
	wm.invoke(o, args);
    }

    /**
     * Returns the named property as text through String.valueOf, so a null value reads as "null".
     * An unknown name gives an empty string.
     */
    public static String getProperty(Object o, String n) 
	throws IntrospectionException, InvocationTargetException, IllegalAccessException 
    {
	for (PropertyDescriptor pd : Introspector.getBeanInfo(o.getClass()).getPropertyDescriptors()) {
	    if (n.equals(pd.getName())) {
		return String.valueOf(pd.getReadMethod().invoke(o));
	    }
	}
	return "";
    }
}
