/*
 * Dispatches servlet requests to annotated methods of a tool subclass and feeds those methods
 * per-request and process-wide values. The first instance constructed scans its own declared
 * methods once, filling static maps of Action names and Bean producer methods. act wraps the
 * request and runs executeAction, which binds the tool, request and response into a thread-local
 * map, runs onInit until it succeeds, parses multipart bodies, asks onBeforeAct for an action
 * name, invokes the matching method with reflected arguments and hands its result to a
 * ResultHandler bean. The static helpers (getBean, getTempory, getDBConnection, the transaction
 * and log methods) depend on that binding, so they work only inside a running action, hook or bean
 * producer. On failure any transaction is rolled back and onCatchException decides the response;
 * afterwards an open connection is committed and passed to onHandleConnectionWhenExit, and the
 * thread-local map is removed.
 */
package com.fy.toolhelper.tool;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.fy.toolhelper.util.StringUtils;
import com.fy.tre.exception.TreException;
import com.fy.wetoband.tool.Tool;

import java.io.File;
import java.io.PrintWriter;
import java.lang.annotation.Annotation;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;

/**
 * 响应请求的工具基类，用于快速开发基于响应式语义的工具
 * 为用于工具提供代理的HttpRequest，HttpResponse类，
 * 提供全局变量池，临时变量池，使用简单的注解声明，
 * 以供快速地声明变量类型并使用
 * @category 通用
 * 
 */
public abstract class ActionTool extends Tool
{
	private static final Logger LOG=Logger.getLogger(ActionTool.class);
	
	/**
	 * Fixed keys under which executeAction and getDBConnection store the bound tool, request,
	 * response and last fetched connection in the thread-local pool.
	 */
	private static final String TLP_KEY_TOOL="DF#TLP_KEY_TOOL#";
	private static final String TLP_KEY_REQUEST="DF#TLP_KEY_REQUEST#";
	private static final String TLP_KEY_RESPONSE="DF#TLP_KEY_RESPONSE#";
	private static final String TLP_KEY_DB_CONN="DF#TLP_KEY_DB_CONN#";
	/**
	 * Name under which beans declared with an empty name are registered and cached; getBean(Class)
	 * looks beans up with this same key.
	 */
	private static final String BEAN_DEFAULT_NAME="DF#BEAN_DEFAULT_NAME#";
	
	/**
	 * One map per request thread, created at the start of executeAction and removed when it ends.
	 */
	private static final ThreadLocal<Map<Object, Object>> threadLocalPool=new ThreadLocal<Map<Object,Object>>();
	/**
	 * Process-wide pool shared by every thread and every ActionTool subclass; it holds putGlobal
	 * values under String keys and GLOBAL-scope beans under their forClass, each mapping to a
	 * nested name-to-bean map.
	 */
	private static final Map<Object, Object> globalPool=new ConcurrentHashMap<Object, Object>();
	/**
	 * forClass type to (bean name to producer method); written only by the constructor under the
	 * class lock, then read by getBean and initEagerBeans.
	 */
	private static final Map<Class<?>, Map<String, BeanDeclareMethod>> beanDeclaringMap=new ConcurrentHashMap<Class<?>, Map<String,BeanDeclareMethod>>();
	/**
	 * Action name or alias to method; the map is static, so every name must be unique across the
	 * whole process, not just within one subclass.
	 */
	private static final Map<String, ActionMethod> actionMap=new ConcurrentHashMap<String, ActionMethod>();
	
	/**
	 * 全局Bean的生存范围
	 */
	protected static enum BeanScope
	{
		/**
		 * 整个工具生命周期仅存在一个实例
		 */
		GLOBAL,
		
		/**
		 * 工具回应期间存在一个实例
		 */
		TEMPORY,
		
		/**
		 * 每次请求对应产生一个实例
		 */
		ONCE;
	}
	
	/**
	 * Passed to onInit so initialization code can write into the global pool.
	 */
	public static interface GlobalContext
	{
		/**
		 * 向全局变量池中添加变量
		 * @param key 变量key值
		 * @param value 变量数值
		 */
		public void putGlobal(String key, Object value);
		
	}
	
	/**
	 * Passed to onBeforeAct; values put through it live only until the current executeAction
	 * returns.
	 */
	public static interface TemporyContext
	{
		/**
		 * 向临时变量池中放置<br />
		 * 如果变量已存在，则替换其值
		 * @param key 变量key值
		 * @param value 变量数值
		 */
		public void putTempory(String key, Object value);
	}
	
	private static final GlobalContext globalContext= new GlobalContext()
	{
		@Override
		public void putGlobal(String key, Object value)
		{
			// Keys written here are Strings while GLOBAL beans sit under Class keys, so putGlobal
			// values and beans never overwrite each other.
			globalPool.put(key, value);
		}
	};
	
	private static final TemporyContext temporyContext= new TemporyContext()
	{
		@Override
		public void putTempory(String key, Object value)
		{
			// Valid only while executeAction runs on this thread.
			threadLocalPool.get().put(key, value);
		}
	};

	/**
	 * Reaches the connection through Tool.getConnection via getConnectionImpl; calling
	 * tool.getConnection() here would loop back through getDBConnection into this provider.
	 */
	private static final ConnectionProvider defaultConnectionProvider= new ConnectionProvider()
	{
		@Override
		public Connection getConnection(ActionTool tool) throws Exception
		{
			return tool.getConnectionImpl();
		}
	};
	
	/**
	 * Each getDBConnection call asks the provider anew, and the connection it returns replaces the
	 * one tracked for commit and rollback.
	 */
	public static interface ConnectionProvider
	{
		/**
		 * 获得数据库连接
		 * @param tool 数据库连接所属工具
		 * @return nullable
		 * @throws Exception
		 */
		public Connection getConnection(ActionTool tool) throws Exception;
	}
	
	/**
	 * 注解的Http Action请求方法，将会根据onBeforeAct返回的Action名称（方法名或aliases别名）进行分发<br/>
	 * 方法参数按类型或{@link ToolParam}注解自动填充，<br/>
	 * 使用{@link JsonResultHandler}（用户可自行指定{@link ResultHandler}，默认将结果转为Json）进行返回，用户不必自己处理结果
	 * @category Action方法
	 * 
	 */
	@Documented
	@Target(ElementType.METHOD)
	@Retention(RetentionPolicy.RUNTIME)
	public static @interface Action
	{
		/**
		 * 声明分发Action的名称（别名）
		 */
		String[] aliases() default {""};
		
		/**
		 * 声明结果处理器类型
		 */
		Class<? extends ResultHandler<?>> resultHandler() default JsonResultHandler.class;
	}
	
	/**
	 * 声明成为Bean供给方法 （用于生成工具所需的各种对象）<br />
	 * 此类方法的参数按{@link ToolParam}注解等方式自动填充，产生的对象以forClass声明的类型登记<br />
	 * 以{@link ToolParam}注解形式可在Action方法或其他Bean供给方法中使用
	 * @category Bean供给方法
	 * 
	 */
	@SuppressWarnings("javadoc")
	@Documented
	@Target(ElementType.METHOD)
	@Retention(RetentionPolicy.RUNTIME)
	protected static @interface BeanDeclare
	{
		/**
		 * 此Bean是否为即时的
		 * <li>即时(eager)：在对应生存期开始时即生成对应Bean</li>
		 * <li>非即时(lazy)：在首次获取对应Bean时才生成</li>
		 * 
		 */
		boolean isEager() default false;
		
		/**
		 * 此Bean的生存期
		 */
		BeanScope scope();
		
		/**
		 * 此Bean的名称（可为空）<br />
		 * 此字段不为空串时，使用[此Bean类型][此Bean名称]作为键的Bean生产方法，在Bean的获取时，需要添加名称<br />
		 */
		String name() default "";
		
		/**
		 * 此Bean的声明类型
		 */
		Class<?> forClass();
	}
	
	/**
	 * 方法的参数注解，在工具运行过程中，注解方法的参数在方法分发调用时，传递对应的Key值在GlobalPool或者TempryPool中对应的值，
	 * 然后在调用方法时将此值作为参数传递到方法中
	 * @category Bean供给方法与Action方法参数
	 * 
	 */
	@SuppressWarnings("javadoc")
	@Documented
	@Target(ElementType.PARAMETER)
	@Retention(RetentionPolicy.RUNTIME)
	protected static @interface ToolParam
	{
		/**
		 * 注入值的Key值
		 */
		String value();
		
		/**
		 * Key值对应的Bean的生存期
		 */
		BeanScope scope() default BeanScope.TEMPORY;
	}
	
	/**
	 * Action方法执行结果处理器<br />
	 * Action方法执行需要返回可以的类型，处理器将会根据方法返回结果进行最终处理，<br />
	 * 比如指定输出
	 * @category 自定义
	 * @param <ST> Action方法执行结果类型
	 * 
	 */
	public static interface ResultHandler<ST>
	{
		/**
		 * Receives the action's return value, possibly null; whatever it returns becomes the
		 * return value of executeAction.
		 */
		public Object handle(HttpServletRequest request,
				HttpServletResponse response, ST source) throws Exception;
	}
	
	/**
	 * Action方法执行结果处理器，当Action方法返回结果不为空时，对结果进行json序列化<br />
	 * 注意：类型并不一定是Json类型或者Map，而是可以被FastJson进行序列化的类型
	 * @category 内置实现
	 * @see JSONObject#toJSONString(Object)
	 * 
	 */
	protected static class JsonResultHandler implements ResultHandler<Object>
	{
		/**
		 * 代理“toJsonString”方法的序列化特性<br />
		 * 可以在全局变量池中设置对应的属性，类型为：
		 * <li>单个值 （SerializerFeature）</li>
		 * <li>数组 （SerializerFeature[]）</li>
		 * <br />
		 * 其值约束请参阅：
		 * @see SerializerFeature
		 */
		public static final String GLB_JSON_SERIALIZER_FEATURES="GLB_JSON_SERIALIZER_FEATURE";	
		
		@Override
		public Object handle(HttpServletRequest request,
				HttpServletResponse response, Object source) throws Exception
		{
			// A null result writes nothing, leaving the response as the action left it.
			if(source==null||response==null)
			{
				return source;
			}

			// Features are read from the global pool on every call, so changing the global key
			// affects the next response.
			String resultJson=JSONObject.toJSONString(source,getSerializerFeatures());
			response.setContentType("text/json; charset=utf-8");
			response.setCharacterEncoding("utf-8");
			// The length counts UTF-8 bytes, not chars: {"a":"中"} has 9 characters but 11 bytes,
			// and a character count would cut the body short.
			response.setContentLength(resultJson.getBytes(StandardCharsets.UTF_8).length);
			
			PrintWriter pw =null;
			try
			{
				// Closing the writer in the finally block finishes the response even when writing
				// fails; nothing can be written after this.
				pw = response.getWriter();
				pw.write(resultJson);
				pw.flush();
			} 
			finally
			{
				if(pw!=null)
				{
					pw.close();
				}
			}
			// Returns the original object, not the JSON text.
			return source;
		}
		
		/**
		 * A single SerializerFeature in the global pool becomes a one-element array; null or any
		 * other type, such as a List of features, gives DEFAULT_FEATURES. A configured value
		 * replaces the defaults entirely rather than adding to them.
		 */
		private SerializerFeature[] getSerializerFeatures()
		{
			Object features=ActionTool.getGlobal(GLB_JSON_SERIALIZER_FEATURES);
			if(features==null)
			{
				return DEFAULT_FEATURES;
			}
			
			if(features instanceof SerializerFeature)
			{
				return new SerializerFeature[]{(SerializerFeature)features};
			}
			
			if(features instanceof SerializerFeature[])
			{
				return (SerializerFeature[])features;
			}
			
			return DEFAULT_FEATURES;
		}
		
		/**
		 * Formats dates, writes repeated references in full instead of $ref, writes null lists as
		 * [] and keeps map entries whose value is null.
		 */
		private static final SerializerFeature[] DEFAULT_FEATURES=new SerializerFeature[]{
				SerializerFeature.WriteDateUseDateFormat
				,SerializerFeature.DisableCircularReferenceDetect
				,SerializerFeature.WriteNullListAsEmpty
				,SerializerFeature.WriteMapNullValue};
	}
	
	/**
	 * Pairs a producer method with its annotation, so getBeanImpl can read scope, name and
	 * forClass together.
	 */
	private static class BeanDeclareMethod
	{
		private final Method method;
		private final BeanDeclare annotation;
		
		public BeanDeclareMethod(Method method, BeanDeclare beanDeclare)
		{
			this.method=method;
			this.annotation=beanDeclare;
		}
	}
	
	/**
	 * Pairs an Action method with its annotation, so executeAction can read the resultHandler
	 * class after dispatch.
	 */
	private static class ActionMethod
	{
		private final Method method;
		private final Action annotation;
		
		public ActionMethod(Method method, Action action)
		{
			this.method=method;
			this.annotation=action;
		}
	}
	
	/**
	 * Action请求参数代理类，方便获取请求参数；本类主要作用是简化和统一请求参数获取方式<br />
	 * 在代理HttpServletRequestWrapper的基础上，包装HttpRequest参数和临时变量池获取参数方式，<br />
	 * 同时支持从执行工具的配置属性中获取参数<br />
	 * 参数优先级按照：Http请求参数，临时变量池，工具配置请求（运行参数），顺次获取<br />
	 * <b>注意：</b><br />
	 * 本类的getParameterNames和getParameterMap方法，仅返回从Http请求中获取的参数列表
	 */
    public static class ProxyHttpServletRequest extends HttpServletRequestWrapper 
    {	
    	/**
    	 * Prefix for temporary-pool keys that hold multipart fields, keeping uploaded field names
    	 * apart from ordinary temporary keys that do not start with it.
    	 */
    	private static final String PROXY_PARAM_PREFIX="PROXY_PARAM#";

		/**
		 * 代理请求构造函数
		 */
		public ProxyHttpServletRequest(HttpServletRequest request)
		{
			super(request);
		}
		
		/*
		 * (non-Javadoc)
		 * @see javax.servlet.ServletRequestWrapper#getParameter(java.lang.String)
		 */
		@Override
	    public String getParameter(String name)
	    {
			// A null or empty name returns null without consulting any source.
			if(name==null||name.isEmpty())
			{
				return null;
			}
			
			// Lookup order: real request parameter first, then a multipart field stored by
			// handleFileUploadTypeRequest, then the run-tool map. For example, ?id=1 plus a
			// multipart field id=2 yields "1".
			String resultFromRequest=super.getParameter(name);
			if(resultFromRequest!=null)
			{
				return resultFromRequest;
			}
	
			Object resultFromProxyContext=getTempory(getProxyParamName(name));
			if(resultFromProxyContext!=null)
			{
				// Non-String values, including uploaded FileItem objects, come back through
				// toString.
				return resultFromProxyContext.toString();
			}
			
			ActionTool tool=getCurrentContext();
			if(tool==null)
			{
				throw new RuntimeException("未绑定工具上下文!");
			}
			
			// Asked afresh on every lookup that misses the first two sources.
			Map<String, Object> runToolParamsMap=tool.onProvideRunToolParamMap();
			if(runToolParamsMap==null)
			{
				return null;
			}
			
			Object resultFromRunToolParamMap= runToolParamsMap.get(name);
			return resultFromRunToolParamMap==null?null:resultFromRunToolParamMap.toString();
	    }
		
		/**
		 * handleFileUploadTypeRequest and getUploadFile build keys through this method too, so
		 * stored and looked-up keys always match.
		 */
		private static String getProxyParamName(String paramName)
		{
			return StringUtils.concatAsStr(PROXY_PARAM_PREFIX, paramName);
		}
	}
	
	/**
	 * 异常抛出时，将会被此返回结果填充
	 * @param throwable 异常
	 * @return Action执行结果，返回后将会被下列方法罗列的处理<br />
	 *         如果此方法返回null，则抛出错误（交由container处理）<br />
	 *         此方法抛出错误后，工具将抛出运行工具方法异常
	 * @throws Exception
	 */
	protected abstract Object onCatchException(Throwable throwable) throws Exception;

	/**
	 * Scanning runs only while both static maps are empty. The first run always registers the
	 * JsonResultHandler producer, so later constructions of any subclass skip the scan, and only
	 * the first subclass instantiated gets its annotated methods registered.
	 */
	public ActionTool()
	{
		synchronized (ActionTool.class)
		{
			//从初始化完成，仍未有任何Action或者Bean注解方法解析，则进行初始化
			if(actionMap.isEmpty() && beanDeclaringMap.isEmpty()){
				//自行声明默认的结果处理器
				Method defaultResultHandlerBeanDeclareMethod=null;
				try {
					// Found by its method name, so renaming decareDefaultResultHandler breaks this
					// lookup.
					defaultResultHandlerBeanDeclareMethod = ActionTool.class.getDeclaredMethod("decareDefaultResultHandler");
				} catch (NoSuchMethodException | SecurityException e) {
					LOG.error("ACTION_TOOL初始化异常:", e);
				}
				addBeanDeclareMethod(JsonResultHandler.class, null, new BeanDeclareMethod(defaultResultHandlerBeanDeclareMethod,defaultResultHandlerBeanDeclareMethod.getAnnotation(BeanDeclare.class)));
				
				// getDeclaredMethods lists only methods declared on the concrete class, not
				// inherited ones; private ones are included and made accessible for reflective
				// invoke.
				for(Method method:this.getClass().getDeclaredMethods())
				{
					method.setAccessible(true);
					String methodName=method.getName();
					//Action分发注解
					Action actionAnno=method.getAnnotation(Action.class);
					if(actionAnno!=null)
					{
						String[] aliases=actionAnno.aliases();
						// A method name that is already registered as a name or alias fails here;
						// an alias clash throws inside addActionMethod instead.
						if(!addActionMethod(methodName,aliases, new ActionMethod(method, actionAnno)))
						{
							throw new IllegalArgumentException("出现同名的Action方法:"+methodName+"!");
						}
					}

					//BeanDeclare注解
					BeanDeclare beanDeclareAnno=method.getAnnotation(BeanDeclare.class);
					// A method carrying both annotations is registered both as an action and as a
					// producer.
					if(beanDeclareAnno!=null)
					{
						Class<?> declareForClass=beanDeclareAnno.forClass();
						String name=beanDeclareAnno.name();
						// A duplicate means the same forClass plus the same name, with an empty
						// name counted as the default name.
						if(!addBeanDeclareMethod(declareForClass, name, new BeanDeclareMethod(method, beanDeclareAnno)))
						{
							throw new IllegalArgumentException("重复的Bean声明方法: "+ methodName+ "!");
						}
					}
				}
			}
		}
	}
	
	/**
	 * 工具入口，以代理请求执行Action
	 */
	public final void act(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Every request goes through the proxy, so onBeforeAct and actions read multipart fields
		// and run-tool parameters through getParameter.
		executeAction(new ProxyHttpServletRequest(request), response);
	}
	
	/**
	 * 获取数据库连接（允许为null），从onProvideConnecitonProvider中提供的连接提供者中获取
	 */
	@Override
	public final Connection getConnection() throws TreException
	{
		try
		{
			// Passes false, so a null connection is returned rather than raised; outside
			// executeAction the context check throws and surfaces here as TreException.
			return getDBConnection(false);
		}
		catch (Exception e)
		{
			throw new TreException("获取数据库连接失败: ", e);
		}
	}
	
	public void deamon(String param) throws Exception
	{
	}
	
	/**
	 * 工具初始化方法，在工具第一次放RunTool时执行<br />
	 * 执行次数逾为1次，同时对于整个上下文容器环境，也仅为1次<br />
	 * 注意<b>此方法执行异常或者返回false工具不会初始化</b>
	 * @param globalContext 全局上下文
	 * @param config 工具配置属性（原始信息）
	 * @return 是否初始化成功
	 * @throws Exception
	 */
	protected abstract boolean onInit(GlobalContext globalContext,String config) throws Exception;
	
	/**
	 * Action执行之前，为必需执行的预处理方法<br />
	 * Action方法不会在此方法返回Action名称前被执行
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @param context 临时上下文
	 * @param runToolParam 请求参数，如果为被固定指定，则为null
	 * @return 返回Action的名称，如果名称为空或者返回null，则抛出异常
	 * @throws Exception
	 */
	protected abstract String onBeforeAct(HttpServletRequest request,HttpServletResponse response, TemporyContext context, String runToolParam) throws Exception;

	/**
	 * 被调用工具方法完成后
	 * @param action 执行的Action方法
	 * @param resultObj 执行方法的结果对象
	 * @throws Exception
	 */
	protected abstract void onAfterAct(String action,Object resultObj) throws Exception;
	
	/**
	 * 回传执行方法的结果，由此返回值对象负责结果的输出显示
	 * @throws Exception
	 */
	protected ResultHandler<Object> onProvideExceptionResultHandler() throws Exception
	{
		// By default resolves the same JsonResultHandler bean that actions use without a
		// resultHandler setting.
		return getBean(JsonResultHandler.class);
	}
	
	/**
	 * 获取数据库连接提供者，此对象控制事务处理的情况<br />
	 * Action方法中 {@link #getDBConnection()}的获取，将从ConnectionProvider的{@link ConnectionProvider#getConnection(ActionTool)}方法中获取<br />
	 * 需要时可以启用{@link #startTransaction()}用于开启事务；事务开启后，可通过 {@link #commitTransactionIfNeed()}或{@link #rollBackTransactionIfUsed()}进行事务的管理<br />
	 * （一般提交回滚事务方法将自动调用）<br />
	 * 本方法返回null时，获取连接将抛出异常
	 * @see ConnectionProvider
	 */
	protected ConnectionProvider onProvideConnecitonProvider() throws Exception
	{
		// The default provider returns the tool's configured connection through
		// Tool.getConnection.
		return defaultConnectionProvider;
	}
	
	/**
	 * 获取Http请求参数<br />
	 * 主要用于不希望通过Http请求参数表单形式接收参数的情况（如Restful）<br />
	 * 本方法可返回null
	 * 
	 * @see ProxyHttpServletRequest 
	 */
	protected Map<String, Object> onProvideRunToolParamMap()
	{
		return null;
	}
	
	/**
	 * 当工具中开启了事务，在此方法中需要及时处理好 <i>提供的Connection </i>对象上的事务处理<br/>
	 * 提供的connection可能为不需要事务，但无论如何都必须确保connection被 <b>释放</b>
	 * @param connection 提供的Connection
	 * @throws Exception
	 */
	protected void onHandleConnectionWhenExit(Connection connection) throws Exception
	{	
	}
	
	/**
	 * 添加Action名称与方法的Map映射
	 * @param actionName
	 * @param actionAliases 优先级低于actionName
	 * @param actionMethod
	 * @return true OR false
	 */
	private boolean addActionMethod(String actionName, String[] actionAliases, ActionMethod actionMethod)
	{
		if(actionMap.containsKey(actionName))
		{
			return false;
		}
		actionMap.put(actionName, actionMethod);
		
		// The default aliases {""} are skipped by the blank check, so an Action with no aliases
		// registers only its method name. For example, aliases {"list"," "} on method listAll
		// register listAll and list.
		if(actionAliases.length>0)
		{
			for(String actionAlias:actionAliases)
			{
				if(actionAlias.trim().isEmpty())
				{
					continue;
				}
				
				if(actionMap.containsKey(actionAlias))
				{
					throw new IllegalArgumentException("出现同名的Action方法别名:"+actionAlias+"!");
				}
				actionMap.put(actionAlias, actionMethod);
			}
			return true;
		}
		return true;
	}
	
	/**
	 * 添加声明类型类型与Bean生产方法映射
	 * @param declareForClass 声明的Bean接口/类型等
	 * @param name Bean名称
	 * @param beanDeclareMethod
	 * @return true OR false
	 */
	private boolean addBeanDeclareMethod(Class<?> declareForClass, String name, BeanDeclareMethod beanDeclareMethod)
	{
		// The nested map is a plain HashMap; it is written only while the constructor holds the
		// class lock.
		Map<String, BeanDeclareMethod> beanDeclareMethodMap=beanDeclaringMap.get(declareForClass);
		if(beanDeclareMethodMap==null)
		{
			beanDeclareMethodMap=new HashMap<String,BeanDeclareMethod>();
			beanDeclaringMap.put(declareForClass, beanDeclareMethodMap);
		}
		
		// null and "" both map to the default name, so an annotation with no name and
		// getBean(Class) meet on the same key.
		if(name==null||name.isEmpty())
		{
			name=BEAN_DEFAULT_NAME;
		}
		
		if(beanDeclareMethodMap.containsKey(name))
		{
			return false;
		}
		
		beanDeclareMethodMap.put(name, beanDeclareMethod);
		return true;
	}
	
	/**
	 * 执行ACTION
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return 执行结果
	 * @throws Exception 
	 */
	private Object executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// The map is installed first because every putTempory and getTempory below needs it;
		// binding the tool lets getCurrentContext work inside hooks and bean producers.
		threadLocalPool.set(new HashMap<Object, Object>());
		temporyContext.putTempory(TLP_KEY_TOOL, this);
		temporyContext.putTempory(TLP_KEY_REQUEST, request);
		temporyContext.putTempory(TLP_KEY_RESPONSE, response);
		
		String toolAction=null;
		try
		{
			//工具初始化
			synchronized (ActionTool.class)
			{
				// hasInit is static, so one successful onInit covers every subclass. If onInit
				// returns false, GLOBAL eager beans are still made, and onInit runs again on the
				// next request; if it throws, neither step completes and the next request retries
				// both.
				if(!hasInit)
				{
					hasInit= onInit(globalContext, getToolConfig());
					initEagerBeans(BeanScope.GLOBAL);
				}
			}
			
			//上传文件型请求处理
			handleFileUploadTypeRequest(request);
			//Action准备，确定调用哪种Action
			toolAction=onBeforeAct(request, response, temporyContext, getRunToolParam());
			// Only null is rejected here; an empty name reaches the lookup and fails as an unknown
			// action.
			if(toolAction==null)
			{
				throw new IllegalArgumentException("未指定ACTION");
			}
			
			//方法分发
			ActionMethod actionMethod= actionMap.get(toolAction);
			if(actionMethod==null)
			{
				throw new IllegalArgumentException("ACTION名称为"+toolAction+"的方法不存在");
			}
			
			// TEMPORY eager beans are made only after dispatch succeeds, so an unknown action
			// creates none.
			initEagerBeans(BeanScope.TEMPORY);
			// An exception thrown inside the action arrives wrapped in InvocationTargetException
			// and is unwrapped in the catch block.
			Object result=actionMethod.method.invoke(this, arrangeMethodArgs(actionMethod.method));
			
			//Action执行完毕后
			onAfterAct(toolAction,result);
			// The handler is fetched with the default name, so a custom handler class needs a
			// BeanDeclare with that forClass and an empty name; otherwise getBean throws and the
			// catch block handles it.
			Class<? extends ResultHandler<?>> resultHandlerClass=actionMethod.annotation.resultHandler();
			@SuppressWarnings("unchecked")
			ResultHandler<Object> resultHandler=(ResultHandler<Object>) getBean(resultHandlerClass);
			return resultHandler.handle(request, response, result);
		}
		catch (Throwable e) 
		{
			if(e instanceof InvocationTargetException)
			{
				// Unwrapping gives onCatchException the action's own exception rather than the
				// reflection wrapper.
				e=((InvocationTargetException)e).getTargetException();
			}
			
			// Rolling back first undoes partial changes before onCatchException runs, which may
			// itself use the database.
			Connection conn=rollBackTransactionIfUsed();
			if(conn!=null)
			{
				onHandleConnectionWhenExit(conn);
			}

			// toolAction is still null here when the failure happened before onBeforeAct returned,
			// and onAfterAct then receives null.
			Object result=onCatchException(e);
			if(result!=null)
			{
				onAfterAct(toolAction,result);
				ResultHandler<Object> resultHandler=onProvideExceptionResultHandler();
				return resultHandler.handle(request, response, result);
			}
			// A null result sends the failure on to the caller; a Throwable that is not an
			// Exception, such as an Error, is wrapped in Exception.
			if(e instanceof Exception)
			{
				throw (Exception)e;
			}
			throw new Exception(e);
		}
		finally
		{
			// On failure the catch block has already passed this connection to
			// onHandleConnectionWhenExit; commitTransactionIfNeed returns it again unless the hook
			// closed it, so a hook that does not close it runs a second time and must tolerate that.
			try
			{
				// After success this commits a transaction opened with startTransaction; after a
				// rollback autocommit is already true, so it only returns the connection.
				Connection conn=commitTransactionIfNeed();
				if(conn!=null)
				{
					onHandleConnectionWhenExit(conn);
				}				
			}
			finally
			{
				// The inner finally removes the thread-local map even when the commit or the hook
				// throws, so a pooled thread does not carry this request's tool or connection into
				// the next request.
				releaseTempory();
			}
		}
	}

	private void handleFileUploadTypeRequest(HttpServletRequest request) throws Exception
	{
		if(!ServletFileUpload.isMultipartContent(request))
		{
			return;
		}

		String encoding = "UTF-8";
		
	    File tmpDir = new File(System.getProperty("java.io.tmpdir"));
	    
	    DiskFileItemFactory factory = new DiskFileItemFactory();
	    // Parts above 120 bytes are written to temporary files in java.io.tmpdir; smaller ones
	    // stay in memory.
	    factory.setSizeThreshold(120);
	    factory.setRepository(tmpDir);
	    
	    ServletFileUpload sfu = new ServletFileUpload(factory);
	    sfu.setHeaderEncoding(encoding);
	    // Parsing consumes the request body, so it cannot be read again afterwards.
	    List<FileItem> items=sfu.parseRequest(request);
	    for(FileItem item:items)
	    {
	    	if(item.isFormField())
	    	{
	    		// Form fields are stored as UTF-8 decoded Strings; when a field name repeats, only
	    		// the last value is kept.
	    		temporyContext.putTempory(ProxyHttpServletRequest.getProxyParamName(item.getFieldName()), item.getString(encoding));
	    		continue;
	    	}
	    	// File parts are stored as FileItem under the same kind of key, so a file and a form
	    	// field with the same name overwrite each other.
	    	temporyContext.putTempory(ProxyHttpServletRequest.getProxyParamName(item.getFieldName()), item);
	    }
	}
	
	/**
	 * 方法体参数数组生成
	 * @param method 带安排参数值的方法
	 * @return Object数组，如果个数为0，则不填充
	 */
	private Object[] arrangeMethodArgs(Method method)
	{
		// Generic types let a parameter such as List<String> resolve to its raw class; a type
		// variable, wildcard or generic array leaves the argument null.
		Type[] paramTypes=method.getGenericParameterTypes();
		Annotation[][] paramAnnotations=method.getParameterAnnotations();
		
		// Slots left unfilled stay null.
		Object[] args=new Object[paramTypes.length];
		for(int i=0;i<paramTypes.length;i++)
		{
			Class<?> paramTypeClass=null;
			if(paramTypes[i] instanceof Class<?>)
			{
				paramTypeClass=(Class<?>) paramTypes[i];
			}
			else if(paramTypes[i] instanceof ParameterizedType)
			{
				Type rawType=((ParameterizedType) paramTypes[i]).getRawType();
				if(!(rawType instanceof Class<?>))
				{
					continue;
				}
				paramTypeClass=(Class<?>) rawType;
			}
			
			if(paramTypeClass==null)
			{
				continue;
			}
			
			// Matching is by assignability to the declared type, so a parameter declared as
			// ServletRequest or Object receives null.
			if(HttpServletRequest.class.isAssignableFrom(paramTypeClass))
			{
				args[i]=getRequest();
			}
			else if(HttpServletResponse.class.isAssignableFrom(paramTypeClass))
			{
				args[i]=getResponse();
			}
			else if(HttpSession.class.isAssignableFrom(paramTypeClass))
			{
				// getSession() creates a session when none exists yet.
				args[i]=getRequest().getSession();
			}
			else if(paramAnnotations[i].length==1&&paramAnnotations[i][0] instanceof ToolParam)
			{
				// Only a parameter whose one annotation is ToolParam reaches here; any other
				// parameter receives null.
				ToolParam toolParamAnno=(ToolParam) paramAnnotations[i][0];
				// ToolParam reads raw String keys, while beans are cached under Class keys, so it
				// reaches putGlobal and putTempory values but never beans; ONCE reads nothing and
				// gives null.
				BeanScope beanScope=toolParamAnno.scope();
				String paramName=toolParamAnno.value();
				switch (beanScope)
				{
				case GLOBAL:
					args[i]=getGlobal(paramName);
					break;

				case TEMPORY:
					args[i]=getTempory(paramName);
					break;
					
				default:
					args[i]=null;
					break;
				}
			}
			else
			{
				args[i]=null;
			}
		}
		
		return args;
	}


	/**
	 * 获取和初始化所有为即时Bean
	 */
	private void initEagerBeans(BeanScope scope) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException
	{
		// Only beans whose scope equals the argument and whose isEager is true are made; eager
		// ONCE beans are never made here.
		for(Map<String, BeanDeclareMethod> beanDeclareMethodMap: beanDeclaringMap.values())
		{
			for(BeanDeclareMethod beanDeclareMethod: beanDeclareMethodMap.values())
			{
				BeanScope beanScope=beanDeclareMethod.annotation.scope();
				
				if(scope.equals(beanScope)&&beanDeclareMethod.annotation.isEager())
				{
					// The returned bean is discarded; the call is made for its caching side
					// effect.
					getBeanImpl(beanDeclareMethod);
				}
			}
		}
	}
	
	/**
	 * 获取Bean实例，以Bean的声明类型[默认名称]为键值
	 * @param beanDeclareMethod BeanDeclare声明方法
	 * @return Bean实例
	 * @throws IllegalAccessException 
	 * @throws InvocationTargetException 
	 * @throws IllegalArgumentException 
	 */
	@SuppressWarnings("unchecked")
	private synchronized static <T> T getBeanImpl(BeanDeclareMethod beanDeclareMethod) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException
	{
		// static synchronized locks ActionTool.class, the same lock the constructor and the init
		// block use, so all bean creation in the process is serialized, including TEMPORY beans on
		// different threads.
		Class<?> clazz=beanDeclareMethod.annotation.forClass();
		String name=beanDeclareMethod.annotation.name();
		if(name.isEmpty())
		{
			name=BEAN_DEFAULT_NAME;
		}
		
		Map<Object, Object> cacheMap=null;
		// ONCE leaves cacheMap null, so every request for such a bean runs the producer again and
		// nothing is cached.
		switch (beanDeclareMethod.annotation.scope())
		{
		case GLOBAL:
			cacheMap=globalPool;
			break;
			
		case TEMPORY:
			cacheMap=threadLocalPool.get();
			break;

		default:
			break;
		}
		
		T bean=null;
		Map<String, Object> beanMap=null;
		if(cacheMap!=null)
		{
			// Beans are cached per class, then per name: a GLOBAL bean with forClass X and name
			// "a" lives at globalPool[X]["a"].
			beanMap=(Map<String, Object>) cacheMap.get(clazz);
			if(beanMap==null)
			{
				beanMap= new HashMap<String, Object>();
				cacheMap.put(clazz, beanMap);
			}
			
			bean=(T) beanMap.get(name);
			if(bean != null)
			{
				return bean;
			}
		}

		// The producer runs on the tool bound to the current thread, not on the instance that
		// declared it, so beans can only be made while executeAction runs.
		ActionTool tool=getCurrentContext();
		// The producer's own parameters are filled by arrangeMethodArgs, so producers can take the
		// request, response, session or ToolParam values.
		bean = (T) beanDeclareMethod.method.invoke(tool, tool.arrangeMethodArgs(beanDeclareMethod.method));
		// A null bean is rejected, so no scope ever caches an absent bean.
		if(bean==null)
		{
			throw new RuntimeException("Bean声明方法没有产生有效的Bean实例");
		}
		
		if(beanMap!=null)
		{
			beanMap.put(name, bean);
		}
		
		LOG.debug("产生了Bean[CLASS:"+clazz.getName()+", NAME:"+name+"]的实例");
		return bean;
	}
	
	/**
	 * 运行时上下文数据获取
	 */
	private static ActionTool getCurrentContext()
	{
		// Returns null outside executeAction, when no map is bound to this thread.
		Map<Object, Object> temporyMap=threadLocalPool.get();
		if(temporyMap==null)
		{
			return null;
		}
		return (ActionTool) temporyMap.get(TLP_KEY_TOOL);
	}

	/////////////////////////////////////////////并发且通用操作区/////////////////////////////////////////////
	
	/**
	 * 同步判断当前是否已被设置了工具上下文
	 * 
	 * @return 上下文环境是否存在
	 */
	public static synchronized boolean hasToolContext()
	{
		// Synchronized on the class lock although it reads only the thread-local map.
		if(getCurrentContext()==null)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * 同步获取全局变量池数据
	 * 
	 */
	public static synchronized Object getGlobal(String key)
	{
		return globalPool.get(key);
	}
	
	/**
	 * 获取临时变量池数据
	 */
	public static Object getTempory(String key)
	{
		// Outside executeAction threadLocalPool.get() is null and this call throws
		// NullPointerException.
		return threadLocalPool.get().get(key);
	}

	/**
	 * 获取上传的文件内容<br />
	 * 是否为具体的文件内容依赖于原始Http请求的定义
	 * 
	 * @param name 上传表单中的字段名称
	 * @return FileItem 或者 null
	 */
	public static FileItem getUploadFile(String name)
	{
		// Form fields are stored as Strings, so asking for one returns null; only file parts yield
		// a FileItem.
		Object result=getTempory(ProxyHttpServletRequest.getProxyParamName(name));
		if(result==null)
		{
			return null;
		}
		
		if(result instanceof FileItem)
		{
			return (FileItem) result;
		}
		
		return null;
	}
	
	/**
	 * 匹配获取源（全局或者临时变量）中的对象，存在返回，否则使用指定的Bean生产方法生成后<br />
	 * 参数被 {@link ToolParam}，<i>scope</i>修饰
	 * @param clazz 对象获取类型
	 * @return 对象实例
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 */
	public static<T> T getBean(Class<T> clazz) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException
	{
		return getBean(clazz, BEAN_DEFAULT_NAME);
	}
	
	/**
	 * 匹配获取源（全局或者临时变量）中的对象，存在返回，否则使用指定的Bean生产方法生成后<br />
	 * 参数被 {@link ToolParam}，<i>scope</i>修饰
	 * @param clazz 对象获取类型
	 * @param name 对象的全局名称
	 * @return 对象实例
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public static<T> T getBean(Class<T> clazz, String name) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException
	{
		// A null class or a null or empty name returns null, while an undeclared class or name
		// throws.
		if(clazz==null || name==null || name.isEmpty())
		{
			return null;
		}
		
		// The lookup uses the exact forClass, so asking for a supertype or interface of the
		// declared class fails.
		Map<String, BeanDeclareMethod> beanDeclareMethodMap= beanDeclaringMap.get(clazz);
		if(beanDeclareMethodMap==null)
		{
			throw new IllegalArgumentException("没有类型"+clazz.getName()+"对应的Bean声明");
		}

		BeanDeclareMethod beanDeclareMethod=beanDeclareMethodMap.get(name);
		if(beanDeclareMethod==null)
		{
			throw new IllegalArgumentException("没有类型"+clazz.getName()+"且名称为"+name+"对应的Bean声明");
		}
		
		return getBeanImpl(beanDeclareMethod);
	}
	
	/**
	 * 获取Http请求本体对象
	 */
	public static HttpServletRequest getRequest()
	{
		return (HttpServletRequest) getTempory(TLP_KEY_REQUEST);
	}
	
	/**
	 * 获取Http回应对象
	 */
	private static HttpServletResponse getResponse()
	{
		// Read by arrangeMethodArgs to fill HttpServletResponse parameters.
		return (HttpServletResponse) getTempory(TLP_KEY_RESPONSE);
	}

	/**
	 * 获取在工具配置中的数据库连接
	 */
	private Connection getConnectionImpl() throws Exception
	{
		// Goes to Tool's own connection lookup, bypassing the final override in this class.
		return super.getConnection();
	}
	
	/**
	 * 获取数据库连接（不可以为null）， 从onProvideConnecitonProvider中提供的连接提供者中获取
	 */
	public static Connection getDBConnection() throws Exception
	{
		return getDBConnection(true);
	}
	
	/**
	 * 获取数据库连接（允许为null），从onProvideConnecitonProvider中提供的连接提供者中获取
	 */
	public static Connection getNullableDBConnection() throws Exception
	{
	    return getDBConnection(false);
	}
	
	private static Connection getDBConnection(boolean isThrowsExceptionIfNull) throws Exception
	{
		ActionTool tool=getCurrentContext();
		if(tool==null)
		{
			throw new IllegalAccessException("未绑定工具上下文!");
		}
		
	    // The provider is asked again on every call rather than being cached.
	    ConnectionProvider connProvider=tool.onProvideConnecitonProvider();
	    if(connProvider==null)
	    {
	    	throw new IllegalArgumentException("未提供数据库连接提供者!");
	    }
	    
	    Connection conn= connProvider.getConnection(tool);
	    if(isThrowsExceptionIfNull && conn==null)
	    {
	    	throw new IllegalArgumentException("无法获取数据库连接!");
	    }
	    
	    // Overwrites any earlier connection, even with null; startTransaction, commit and rollback
	    // act only on the last one stored.
	    temporyContext.putTempory(TLP_KEY_DB_CONN, conn);
	    return conn;
	}

	/**
	 * 清空并移除当前线程的临时变量池
	 */
	private void releaseTempory()
	{
		// Clearing before removal drops the request's entries even for code still holding a
		// reference to the map.
		Map<Object, Object> temporyMap=threadLocalPool.get();
		if(temporyMap!=null)
		{
			temporyMap.clear();
			threadLocalPool.remove();
		}
	}

	/**
	 * 启用事务<br />
	 * 可多次调用这也不会对Connection对象带来影响<br />
	 * 如果对于Connection的事务机制不熟悉,不建议使用此方法,Connection的相关事务处理方法将会自动在Action执行期间被调用
	 */
	public static void startTransaction() throws Exception
	{
		ActionTool tool=getCurrentContext();
		if(tool==null)
		{
			throw new IllegalAccessException("未绑定工具上下文!");
		}
		
	    // Acts only on a connection already fetched through getDBConnection; called earlier, it
	    // does nothing.
	    Connection conn=(Connection) threadLocalPool.get().get(TLP_KEY_DB_CONN);

		if(conn==null)
		{
			return;
		}
		
		// Repeated calls find autocommit already off and change nothing.
		if(conn.getAutoCommit())
		{
			conn.setAutoCommit(false);
		}
	}
	
	/**
	 * 如果开启了事务则提交事务<br />
	 * 可多次调用这也不会对Connection对象带来影响<br />
	 */
	public static Connection commitTransactionIfNeed() throws Exception
	{
		ActionTool tool=getCurrentContext();
		if(tool==null)
		{
			throw new IllegalAccessException("未绑定工具上下文!");
		}
		
	    Connection conn=(Connection) threadLocalPool.get().get(TLP_KEY_DB_CONN);
		// A missing or closed connection returns null, so executeAction does not pass it to
		// onHandleConnectionWhenExit.
		if(conn==null||conn.isClosed())
		{
			return null;
		}
		
		if(!conn.getAutoCommit())
		{
			conn.commit();
			// Autocommit is restored, so a second call finds nothing to commit but still returns
			// the connection.
			conn.setAutoCommit(true);
		}
		return conn;
	}
	
	/**
	 * 如果开启了事务则进行事务的回滚<br />
	 * 可多次调用这也不会对Connection对象带来影响<br />
	 */
	public static Connection rollBackTransactionIfUsed() throws Exception
	{
		ActionTool tool=getCurrentContext();
		if(tool==null)
		{
			throw new IllegalAccessException("未绑定工具上下文!");
		}
		
	    Connection conn=(Connection) threadLocalPool.get().get(TLP_KEY_DB_CONN);
		if(conn==null||conn.isClosed())
		{
			return null;
		}
		
		// Only a connection with autocommit off is rolled back; either way the open connection is
		// returned for onHandleConnectionWhenExit.
		if(!conn.getAutoCommit())
		{
			conn.rollback();
			conn.setAutoCommit(true);
		}
		return conn;
	}
	
	/**
	 * 以执行工具的名义建立日志（同步方式）
	 */
	public static void log(String msg) throws Exception
	{
		ActionTool tool=getCurrentContext();
		if(tool==null)
		{
			throw new IllegalAccessException("未绑定工具上下文!");
		}
		
		// Both log methods write to this class's log4j logger, and the message does not identify
		// the tool.
		tool.logImpl(msg);
	}
	
	/**
	 * 记录工具运行过程中的错误
	 */
	public static void logError(String logTitle,Throwable throwable)throws Exception
	{
		ActionTool tool=getCurrentContext();
		if(tool==null)
		{
			throw new IllegalAccessException("未绑定工具上下文!");
		}
		
		tool.logErrorImpl(logTitle, throwable);
	}
	
	private void logImpl(String msg)
	{
		LOG.info(msg);
	}
	
	private void logErrorImpl(String logTitle, Throwable throwable)
	{
		LOG.error(logTitle, throwable);
	}
	
	/**
	 * 以当前上下文中的工具运行指定ID的工具
	 */
	@SuppressWarnings("unchecked")
	public static<T> T runToolStatic(Long toolID , Long toolVersionID , String param,HttpMethod method , HttpEntity<?> requestEntity , Class<T> responseType , Map<String, Object> queryParam) throws Exception
	{
		ActionTool tool=getCurrentContext();
		if(tool==null)
		{
			throw new IllegalAccessException("未绑定工具上下文!");
		}
		
		// Delegates to Tool.runTool of the bound tool; the cast to T is unchecked, so a mismatch
		// appears as ClassCastException where the caller uses the result.
		return (T) tool.runTool(toolID, toolVersionID , param, method , requestEntity , responseType , queryParam);
	}
	
	/**
	 * 以当前上下文中的工具运行指定别名的工具
	 */
	@SuppressWarnings("unchecked")
	public static<T> T runToolStatic(String anotherName , Long toolVersionID , String param,HttpMethod method , HttpEntity<?> requestEntity , Class<T> responseType , Map<String, Object> queryParam) throws Exception
	{
		ActionTool tool=getCurrentContext();
		if(tool==null)
		{
			throw new IllegalAccessException("未绑定工具上下文!");
		}
		
		// Same as the ID variant, but selects the target tool by its alias name.
		return (T) tool.runTool(anotherName, toolVersionID , param, method , requestEntity , responseType , queryParam);
	}
	
	/////////////////////////////////////////////并发区/////////////////////////////////////////////
	/**
	 * 工具是否已完成初始化
	 */
	private static volatile boolean hasInit=false;
	
	////////////////////////////////////Bean生产方法定义区/////////////////////////////////////
	
	@BeanDeclare(forClass = JsonResultHandler.class, scope = BeanScope.GLOBAL)
	private JsonResultHandler decareDefaultResultHandler()
	{
		// Declared GLOBAL, so one instance is made on first use and cached under JsonResultHandler
		// with the default name.
		return new JsonResultHandler();
	}
}
