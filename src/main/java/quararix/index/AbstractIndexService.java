/*
 * Lets a subclass expose its public methods so they can be called by name with JSON-encoded
 * arguments. The constructor scans the runtime class's declared public methods into a name-keyed
 * map. execute looks a method up, converts each JSON element to the matching parameter type
 * through JSONUtil, and invokes the method on this instance. Exceptions are translated into a
 * QuararixException carrying a CommonErrorCode.
 */
package quararix.index;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import quararix.QuararixException;
import quararix.net.sf.json.JSONArray;
import quararix.util.CommonErrorCode;
import quararix.util.JSONUtil;

public abstract class AbstractIndexService {
    /**
     * Keyed by name only, so overloaded public methods share one entry, the last one returned by
     * getDeclaredMethods; inherited methods are not included.
     */
    protected Map<String, Method> methodList = new HashMap<String, Method>();

    protected AbstractIndexService() {
        // Runs during superclass construction, before subclass fields are set, which works because
        // registration uses only reflection and not instance state.
        registerMethods();
    }

    private void registerMethods() {
        Class clazz = this.getClass();
        // subclasses of UserManagerModule expose the methods declared on UserManagerModule itself
        if(clazz.getName().startsWith("quararix.usermanager.UserManagerModule")){
            // If the class cannot be loaded, the exception is swallowed and the subclass's own
            // declared methods are registered instead.
            try {
                clazz = Class.forName("quararix.usermanager.UserManagerModule");
            } catch (ClassNotFoundException e) {
            }
        }
        Method[] methods = clazz.getDeclaredMethods();
        Method method = null;
        for (int i = 0; i < methods.length; i++) {
            method = methods[i];
            // Private, protected and package-private methods are never registered, so execute
            // cannot reach them.
            if ((method.getModifiers() & Modifier.PUBLIC) != 0) {
                methodList.put(method.getName(), methods[i]);
            }
        }
    }

    /**
     * Returns the invoked method's return value, which is null for void methods.
     */
    public Object execute(String methodName, JSONArray jsonParams) {
        try {
            Method method = methodList.get(methodName);
            if (method == null)
                throw new QuararixException(CommonErrorCode.METHOD_NAME_ERROR).setDetail(methodName);

            Class[] clsParams = method.getParameterTypes();
            // Arity must match exactly: a two-parameter method called with ["a"] fails with
            // PARAM_COUNT_ERROR. A null jsonParams fails here with a NullPointerException, which
            // the last catch reports as UNKOWN_ERROR.
            if (clsParams.length != jsonParams.length())
                throw new QuararixException(CommonErrorCode.PARAM_COUNT_ERROR).setDetail("方法\"" + methodName
                        + "\"的参数的个数为 " + clsParams.length + " ,但传进来的参数的个数为 " + jsonParams.length() + " .");

            Object[] params = new Object[jsonParams.length()];
            if (clsParams.length != jsonParams.length())
                throw new QuararixException(CommonErrorCode.PARAM_COUNT_ERROR).setDetail("期望的参数的个数为 "
                        + clsParams.length + " ,但传进来的参数的个数为 " + jsonParams.length() + " .");
            try {
                for (int i = 0; i < params.length; i++) {
                    Object jsonParam = jsonParams.get(i);
                    Class targetClass = clsParams[i];
                    // The generic type is passed as well, so the conversion can use type arguments
                    // such as the String in List<String>.
                    Type genericType = method.getGenericParameterTypes()[i];
                    params[i] = JSONUtil.jsonToObject(jsonParam, targetClass, genericType);
                }
            } catch (Exception e) {
                if (e instanceof QuararixException)
                    throw (QuararixException) e;
                else
                    throw new QuararixException(CommonErrorCode.PARAM_TYPE_ERROR, e);
            }

            return method.invoke(this, params);
        } catch (InvocationTargetException ex) {
            if (ex.getCause() instanceof QuararixException)
                throw (QuararixException) ex.getCause();
            else if (ex.getCause() instanceof NullPointerException)
                throw new QuararixException(CommonErrorCode.NULL_POINTER_ERROR, ex.getCause());
            else if (ex.getCause().getClass().getSimpleName().equals("HibernateException"))
                throw new QuararixException(CommonErrorCode.HIBERNATE_EXCEPTION, ex.getCause());
            else if (ex.getCause() instanceof IllegalArgumentException)
                throw new QuararixException(CommonErrorCode.PARAM_TYPE_ERROR, ex.getCause());
            else
                throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, ex.getCause());
        } catch (QuararixException e) {
            // Rethrown unchanged so that the generic handler below does not rewrap it as
            // UNKOWN_ERROR.
            throw e;
        } catch (Exception ex) {
            // Covers reflective failures raised by invoke itself, such as IllegalAccessException.
            throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, ex);
        }
    }
}
