/*
 * Turns values of a json-lib parse tree into Java values of a declared parameter type.
 * jsonToObject picks a conversion by target class and calls itself for each list element.
 * toInterface builds a proxy whose getter answers are all converted when it is made, so a bad
 * nested value fails at once rather than when a getter is first called.
 */
package quararix.util;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSON;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.util.JSONUtils;

public class JSONUtil {
    /**
     * Converts a value of a parsed JSON text to targetClass: a string, a number, a boolean, an
     * enum constant by name, a List of such values (its element type from genericType), or an
     * interface whose getters answer the JSON object's properties of the same names. A value that
     * does not fit throws IllegalArgumentException, NumberFormatException or ArithmeticException.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Object jsonToObject(Object json, Class targetClass, Type genericType) {
        // JSONUtils.isNull treats Java null and json-lib's null values alike; a primitive target
        // cannot hold null, so only reference targets return null here.
        if (JSONUtils.isNull(json)) {
            if (targetClass.isPrimitive())
                throw new IllegalArgumentException("null is not a " + targetClass.getName());
            return null;
        }
        // Any scalar becomes its text for a String target (5 gives "5"); a JSON object or array
        // matches no branch below and reaches the final throw.
        if (targetClass == String.class && !(json instanceof JSON))
            return json.toString();
        if (targetClass == boolean.class || targetClass == Boolean.class) {
            // Only a Boolean or the exact text "true" or "false" converts; "yes" leaves the chain
            // and reaches the final throw.
            if (json instanceof Boolean || "true".equals(json) || "false".equals(json))
                return Boolean.valueOf(json.toString());
        } else if (targetClass == int.class || targetClass == Integer.class) {
            // BigDecimal takes any numeric text, but intValueExact throws ArithmeticException for
            // a fraction or an out-of-range value, so 2.0 gives 2 while 1.5 fails; "x" throws
            // NumberFormatException.
            return new BigDecimal(json.toString()).intValueExact();
        } else if (targetClass == long.class || targetClass == Long.class) {
            return new BigDecimal(json.toString()).longValueExact();
        } else if (targetClass == double.class || targetClass == Double.class) {
            return new BigDecimal(json.toString()).doubleValue();
        } else if (targetClass.isEnum() && json instanceof String) {
            // The name must match a constant exactly, or Enum.valueOf throws
            // IllegalArgumentException.
            return Enum.valueOf(targetClass, (String) json);
        } else if (targetClass.isAssignableFrom(ArrayList.class) && json instanceof JSONArray) {
            Type elementType = ((ParameterizedType) genericType).getActualTypeArguments()[0];
            // For List<List<String>> the element class is List, and the nested generic type is
            // passed down for the inner elements.
            Class elementClass = (Class) (elementType instanceof ParameterizedType
                    ? ((ParameterizedType) elementType).getRawType() : elementType);
            List list = new ArrayList();
            for (Object element : (JSONArray) json)
                list.add(jsonToObject(element, elementClass, elementType));
            return list;
        } else if (targetClass.isInterface() && json instanceof JSONObject) {
            return toInterface((JSONObject) json, targetClass);
        }
        // Every mismatch that no branch above handled ends here, for example a JSON object given
        // for a boolean target.
        throw new IllegalArgumentException(json + " is not a " + targetClass.getName());
    }

    /**
     * An object of the interface whose getters (getX, isX) answer the JSON object's properties
     * (x), converted when it is made. A missing property answers null, or 0 and false.
     */
    private static Object toInterface(JSONObject json, Class<?> targetClass) {
        // Keyed by method name rather than property, so getX and isX keep separate entries.
        final Map<String, Object> values = new HashMap<String, Object>();
        for (Method method : targetClass.getMethods()) {
            String name = method.getName();
            // The prefix is 3 for get and 2 for is. A bare get or is, or a method with parameters,
            // is skipped, so calling it later throws UnsupportedOperationException.
            int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
            if (prefix == 0 || name.length() == prefix || method.getParameterTypes().length > 0)
                continue;
            // getDocOrder gives docOrder and getRefid gives refid.
            String property = Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1);
            Object value = json.has(property) ? jsonToObject(json.get(property), method.getReturnType(),
                    method.getGenericReturnType()) : null;
            // A one-element primitive array holds the default value, so a missing property of a
            // primitive getter answers 0 or false; a present JSON null for it has already thrown
            // above.
            if (value == null && method.getReturnType().isPrimitive())
                value = Array.get(Array.newInstance(method.getReturnType(), 1), 0);
            values.put(name, value);
        }
        return Proxy.newProxyInstance(targetClass.getClassLoader(), new Class[] { targetClass },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
                        // Object's methods, such as toString and hashCode, are answered by the
                        // values map.
                        if (method.getDeclaringClass() == Object.class)
                            return method.invoke(values, args);
                        // Only the getters collected above answer; any other interface method
                        // throws.
                        if (!values.containsKey(method.getName()))
                            throw new UnsupportedOperationException(method.getName());
                        return values.get(method.getName());
                    }
                });
    }
}
