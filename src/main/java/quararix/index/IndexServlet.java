/*
 * HTTP entry point that dispatches a POST to a registered AbstractIndexService and writes the
 * outcome as JSON. The request names a service (className), a method (methodName) and a JSON array
 * of arguments (params). These come from ordinary request parameters or, when all three are empty,
 * from multipart form fields. A successful result is wrapped with retCode 0; failures become an
 * object with an error code, message, detail and stack trace. Services are registered by name at
 * init, and GET only returns a fixed text reply.
 */
package quararix.index;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONException;
import quararix.net.sf.json.JSONObject;
import quararix.util.CommonErrorCode;
import quararix.util.StringUtil;

public class IndexServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(IndexServlet.class);
    /**
     * Name-to-service lookup table filled by register; init adds IndexService under the name
     * "IndexService".
     */
    private Map<String, AbstractIndexService> services = new HashMap<String, AbstractIndexService>();

    /**
     * Health check that always answers "Test OK" as UTF-8 text, whatever parameters are sent; an
     * IOException is only printed.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
        try {
        	resp.setContentType("text/html; charset=UTF-8");
            resp.getOutputStream().write("Test OK".getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
	protected void doPost(HttpServletRequest request, HttpServletResponse resp) throws ServletException, IOException {
        String className = request.getParameter("className");
        String methodName = request.getParameter("methodName");
        String params = request.getParameter("params");
        // Ordinary parameters are absent from a multipart body, so the three values are read from
        // form fields instead. If any one of them arrives as an ordinary parameter, the multipart
        // parse is skipped.
        if(StringUtil.isNullOrEmpty(className) && StringUtil.isNullOrEmpty(methodName) && StringUtil.isNullOrEmpty(params)){
            DiskFileItemFactory dfif = new DiskFileItemFactory();
            ServletFileUpload upload = new ServletFileUpload(dfif);
            Map<String, String> paramsMap = new HashMap<String, String>();
            try {
                List<FileItem> fileItems = upload.parseRequest(request);
                for (FileItem fileItem : fileItems) {
                    // Every item, whether a file or a form field, is decoded as UTF-8 text keyed
                    // by field name; a repeated name keeps the last value.
                    paramsMap.put(fileItem.getFieldName(), fileItem.getString("UTF-8"));
                }
            } catch (FileUploadException e) {
                throw new ServletException(e);
            }
            className = paramsMap.get("className");
            methodName = paramsMap.get("methodName");
            params = paramsMap.get("params");
        }
        
		// If className was not sent, this looks up null and leads to the missing-service error
		// below.
		AbstractIndexService service = services.get(className);
	    JSONObject json = new JSONObject();
	    String resultStr = null;
	    try {
	    	try{
	            if(service == null){
	                throw new QuararixException(CommonErrorCode.UNKOWN_ERROR).setDetail(className + " 类没有找到，该服务没有被注册。");
	            }
	            // params must be JSON array text, for example ["abc", 10] for a method taking a
	            // String and an int; malformed text raises JSONException, which is handled below.
	            Object obj = service.execute(methodName, new JSONArray(params));
	            // A null result, including one from a void method, gives just {"retCode":0} with
	            // no result key.
	            if(obj == null){
	            	json.put("retCode",0);
	            } else if(obj instanceof Collection || obj.getClass().isArray()){
	                json.put("result", JSONArray.fromObject(obj));
	                json.put("retCode",0);
	            }else if(obj instanceof Boolean || obj instanceof Number || obj instanceof String) {
	                json.put("result", obj);
	                json.put("retCode",0);
	            }else if(obj.getClass().isEnum()){
	                json.put("result", ((Enum<?>)obj).name());
	                json.put("retCode",0);
	            } else {
	                json.put("result", JSONObject.fromObject(obj));
	                json.put("retCode",0);
	            }
	            json.put("retCode",0);
	            resultStr = json.toString();
	        } catch (QuararixException ce) {
	            log.error(className + "." + methodName + " error.", ce);
	            json.put("retCode", ce.getErrorCode().name());
	            json.put("result", ce.getMsg());
	            json.put("detail", ce.getDetail());
	            json.put("stackTrace", ce.getStackTraceInfo());
	            resultStr = json.toString();
	        } catch (JSONException ex){
	            QuararixException quararixEx = null;
	            Throwable t = ex.getCause();
	            // find the InvocationTargetException in the cause chain
	            while(t != null && !(t instanceof InvocationTargetException)){
	                t = t.getCause();
	            }
	            
	            if(t != null){
	                t = t.getCause();
	                // Only Hibernate's ObjectNotFoundException, matched by class name, gets its
	                // own error code.
	                if(t.getClass().getName().equals("org.hibernate.ObjectNotFoundException")){
	                    log.error(className + "." + methodName + " error.", t);
	                    quararixEx = new QuararixException(CommonErrorCode.OBJECT_NOT_FOUND_ERROR, t).setDetail(t.getMessage());
	                    json.put("retCode", quararixEx.getErrorCode().name());
	                    json.put("result", quararixEx.getMsg());
	                    json.put("detail", quararixEx.getDetail());
	                    json.put("stackTrace", quararixEx.getStackTraceInfo());
	                    resultStr = json.toString();
	                }
	            }else{
	                // With no wrapped exception, the JSONException itself is reported.
	                t = ex;
	            }
	            
	            // Covers every case not mapped above, including a wrapped exception of another
	            // type, which is then reported in place of the JSONException.
	            if(quararixEx == null){
	                ByteArrayOutputStream bao = new ByteArrayOutputStream();
	                PrintStream ps = new PrintStream(bao);
	                t.printStackTrace(ps);
	                ps.close();
	                log.error(className + "." + methodName + " error.", t);
	                // Unmapped errors use the same fixed text for retCode and result, unlike the
	                // enum-name retCode of a QuararixException.
	                json.put("retCode", "未知错误");
	                json.put("result", "未知错误");
	                json.put("detail", t.getMessage());
	                json.put("stackTrace", bao.toString());
	                resultStr = json.toString();
	            }
	        } catch (RuntimeException ce) {
	            ByteArrayOutputStream bao = new ByteArrayOutputStream();
	            PrintStream ps = new PrintStream(bao);
	            ce.printStackTrace(ps);
	            ps.close();
	            log.error(className + "." + methodName + " error.", ce);
	            json.put("retCode", "未知错误");
	            json.put("result", "未知错误");
	            json.put("detail", ce.getMessage());
	            json.put("stackTrace", bao.toString());
	            resultStr = json.toString();
	        }
		} finally {
            
        }
	    
		// Each handled path assigns resultStr before reaching here. Errors are reported only in
		// the body, so the HTTP status is not changed.
		resp.setContentType("application/json; charset=UTF-8");
        resp.getOutputStream().write(resultStr.getBytes("UTF-8"));
    }

    /**
     * Registering again under the same name replaces the earlier service.
     */
    public void register(String serviceName, AbstractIndexService baseService){
        services.put(serviceName, baseService);
    }
    
    public void registerServices() {
    	register("IndexService", IndexService.getInstance());
    }
    
    @Override
    public void init(ServletConfig config) throws ServletException {
    	// super.init must run first so the servlet's configuration is stored before the built-in
    	// services are registered.
    	super.init(config);
    	registerServices();
    }
}
