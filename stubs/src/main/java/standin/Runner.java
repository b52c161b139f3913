// Stand-in for the host: runs one smart service or expression function the way the host would.
package standin;

import com.torneno.plugins.typetransformer.AppianTypeFactory;
import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentFilter;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.expression.annotations.Function;
import com.torneno.suiteapi.expression.annotations.Parameter;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.AppianSmartService;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.MessageContainer;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Command: {@code java -cp <module classes, deps, stubs> standin.Runner <class> name=value ...} runs a smart
 * service; {@code standin.Runner <class>#<function> value ...} calls an expression function (its services
 * injected by type, then the @Parameter arguments in order). Values are text, converted to the setter's or
 * parameter's type: numbers, booleans, dates ({@code yyyy-MM-dd}, {@code yyyy-MM-dd HH:mm:ss}), enums,
 * arrays/lists as comma lists (optionally in {@code [..]}), beans as {@code {field:value,other:value}}
 * (set through setters), {@code doc:<local file>} (uploaded as a new document; its id is passed) and
 * {@code folder:<name>} (a folder of that name under the community root, made when missing; its id).
 * A TypedValue also takes {@code typed:} followed by {@code {name:value,...}} (a dictionary), {@code [..]} (a
 * list) or a value typed by how it reads (number, boolean, date, text).
 * A typed value of a data type with fields, {@code {instanceType:<type id>,value:[v1,v2,...]}}, gets its field
 * values in the type's field order, each converted by its field's type (see {@link #fieldValues}).
 * Exit status 0, or 1 on validation errors, SmartServiceException or a failing function or service (whatever
 * the plug-in's code throws), 2 on bad usage (what the runner itself refuses).
 * <p>
 * In-process use (tests): {@link #run(String, String...)} or {@link #runSmartService} / {@link #call};
 * these print nothing and throw instead of exiting.
 */
public class Runner {
	/** Validation errors (and required inputs not given) of a smart service: each {input, message key}. */
	public static class ValidationFailed extends Exception {
		private static final long serialVersionUID = 1L;
		private final List<String[]> errors;

		public ValidationFailed(List<String[]> errors) {
			super(describe(errors));
			this.errors = errors;
		}

		public List<String[]> getErrors() {
			return errors;
		}

		private static String describe(List<String[]> errors) {
			StringBuilder sb = new StringBuilder();
			for (String[] e : errors) {
				sb.append(sb.length() == 0 ? "" : "; ").append(e[0]).append(": ").append(e[1]);
			}
			return sb.toString();
		}
	}

	public static final String UPLOAD_FOLDER = "Runner uploads";

	private final Host host;

	public Runner(Host host) {
		this.host = host;
	}

	public Host getHost() {
		return host;
	}

	public static void main(String[] args) {
		if (args.length == 0) {
			System.err.println("usage: standin.Runner <class>[#<function>] name=value ... | value ...");
			System.exit(2);
		}
		if (!org.apache.log4j.LogManager.getRootLogger().getAllAppenders().hasMoreElements()) {
			// No log4j configuration given: warnings and errors to the console.
			org.apache.log4j.BasicConfigurator.configure();
			org.apache.log4j.Logger.getRootLogger().setLevel(org.apache.log4j.Level.WARN);
		}
		Runner runner = new Runner(new Host());
		try {
			String target = args[0];
			String[] rest = java.util.Arrays.copyOfRange(args, 1, args.length);
			if (target.contains("#")) {
				Method m = runner.function(target);
				Object result = runner.call(target, rest);
				System.out.println("result = " + runner.format(result, m.isAnnotationPresent(DocumentDataType.class)));
			} else {
				Class<?> cls = Class.forName(target);
				Map<String, Object> out = runner.runSmartService(cls, pairs(rest));
				for (Map.Entry<String, Object> e : out.entrySet()) {
					Method getter = runner.getters(cls).get(e.getKey());
					System.out.println(e.getKey() + " = "
							+ runner.format(e.getValue(), getter.isAnnotationPresent(DocumentDataType.class)));
				}
			}
			System.exit(0);
		} catch (ValidationFailed e) {
			for (String[] err : e.getErrors()) {
				System.out.println("validation error: " + err[0] + ": " + err[1]);
			}
			System.exit(1);
		} catch (SmartServiceException e) {
			System.out.println("SmartServiceException: message key " + e.getUserMessageKey()
					+ (e.getCause() != null ? ", cause: " + e.getCause() : ""));
			System.exit(1);
		} catch (Throwable e) {
			if ((e instanceof IllegalArgumentException || e instanceof ClassNotFoundException) && thrownByRunner(e)) {
				System.err.println("usage error: " + e.getMessage());
				System.exit(2);
			}
			// anything else, also from inside the plug-in's (or a host service's) code, is a failure
			e.printStackTrace();
			System.exit(1);
		}
	}

	/** Whether the runner threw e itself (a wrong command line): its first frame outside the JDK is the runner's. */
	private static boolean thrownByRunner(Throwable e) {
		for (StackTraceElement frame : e.getStackTrace()) {
			if (!frame.getClassName().matches("(java|javax|jdk|sun)\\..*")) {
				return frame.getClassName().equals(Runner.class.getName());
			}
		}
		return true;
	}

	/** "name=value" texts as a map (split at the first '='). */
	public static Map<String, String> pairs(String... nameValues) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (String nv : nameValues) {
			int eq = nv.indexOf('=');
			if (eq < 1) {
				throw new IllegalArgumentException("not name=value: " + nv);
			}
			m.put(nv.substring(0, eq), nv.substring(eq + 1));
		}
		return m;
	}

	/**
	 * Command-line form in process: a smart service returns its outputs (@Name getters, in order), a
	 * {@code Class#function} returns {result=value}.
	 */
	public Map<String, Object> run(String target, String... args) throws Exception {
		if (target.contains("#")) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("result", call(target, args));
			return m;
		}
		return runSmartService(Class.forName(target), pairs(args));
	}

	// ---------------------------------------------------------------- smart services

	private static Map<String, Method> named(Class<?> cls, boolean setters) {
		Map<String, Method> m = new LinkedHashMap<String, Method>();
		for (Method method : cls.getMethods()) {
			Name n = method.getAnnotation(Name.class);
			if (n != null && (setters ? method.getParameterCount() == 1
					: method.getParameterCount() == 0 && method.getReturnType() != void.class)) {
				m.put(n.value(), method);
			}
		}
		return m;
	}

	/** @Name getters by name. */
	public Map<String, Method> getters(Class<?> cls) {
		return named(cls, false);
	}

	/**
	 * Creates the smart service by injection, sets the given inputs, the defaults of the others and null into
	 * the other @Input setters (not those taking a primitive), calls validate, then run, and returns the
	 * @Name getters' values.
	 */
	public Map<String, Object> runSmartService(Class<?> cls, Map<String, String> inputs) throws Exception {
		if (!AppianSmartService.class.isAssignableFrom(cls)) {
			throw new IllegalArgumentException(cls.getName() + " is no smart service");
		}
		AppianSmartService service = (AppianSmartService) host.create(cls);
		Map<String, Method> setters = named(cls, true);
		for (String given : inputs.keySet()) {
			if (!setters.containsKey(given)) {
				throw new IllegalArgumentException(cls.getSimpleName() + " has no input " + given + "; inputs: "
						+ setters.keySet());
			}
		}
		List<String[]> missing = new ArrayList<String[]>();
		for (Map.Entry<String, Method> e : setters.entrySet()) {
			Method setter = e.getValue();
			Input in = setter.getAnnotation(Input.class);
			String text = inputs.get(e.getKey());
			if (text == null && in != null && in.defaultValue().length > 0) {
				text = String.join(",", in.defaultValue());
			}
			if (text == null) {
				if (in != null && in.required() == Required.ALWAYS) {
					missing.add(new String[] {e.getKey(), "required input not given"});
				} else if (in != null && !setter.getParameterTypes()[0].isPrimitive()) {
					// The host sets every input of the node: one left empty reaches its setter as null.
					invoke(service, setter, (Object) null);
				}
				continue;
			}
			invoke(service, setter, convert(text, setter.getGenericParameterTypes()[0]));
		}
		if (!missing.isEmpty()) {
			throw new ValidationFailed(missing);
		}
		MessageContainer messages = new MessageContainer();
		service.validate(messages);
		if (messages.hasErrors()) {
			throw new ValidationFailed(messages.getErrors());
		}
		service.run();
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Method> e : getters(cls).entrySet()) {
			out.put(e.getKey(), invoke(service, e.getValue()));
		}
		return out;
	}

	private static Object invoke(Object target, Method m, Object... args) throws Exception {
		try {
			return m.invoke(target, args);
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			if (t instanceof Exception) {
				throw (Exception) t;
			}
			throw (Error) t;
		}
	}

	// ---------------------------------------------------------------- functions

	/** The @Function method named by "Class#function" (name compared ignoring case). */
	public Method function(String target) throws ClassNotFoundException {
		int hash = target.indexOf('#');
		Class<?> cls = Class.forName(target.substring(0, hash));
		String name = target.substring(hash + 1);
		for (Method m : cls.getMethods()) {
			if (m.isAnnotationPresent(Function.class) && m.getName().equalsIgnoreCase(name)) {
				return m;
			}
		}
		throw new IllegalArgumentException(cls.getName() + " has no @Function " + name);
	}

	/**
	 * Calls "Class#function": parameters without @Parameter are injected by type (unless the host has no
	 * such service: then they take the next arg), the others take args in order.
	 */
	public Object call(String target, String... args) throws Exception {
		Method m = function(target);
		java.lang.reflect.Parameter[] params = m.getParameters();
		Object[] values = new Object[params.length];
		int next = 0;
		for (int i = 0; i < params.length; i++) {
			Parameter p = params[i].getAnnotation(Parameter.class);
			if (p == null && next < args.length && !params[i].getType().isInterface() && !injectable(params[i].getType())) {
				// no @Parameter, but no host service either (a data type, a String): the next value
				values[i] = convert(args[next++], params[i].getParameterizedType());
			} else if (p == null) {
				values[i] = host.service(params[i].getType());
			} else if (next < args.length) {
				values[i] = convert(args[next++], params[i].getParameterizedType());
			} else if (p.required()) {
				throw new IllegalArgumentException(target + ": argument " + (next + 1) + " is required");
			} else if (params[i].getType().isPrimitive()) {
				throw new IllegalArgumentException(target + ": argument " + (next + 1) + " cannot be null");
			}
		}
		if (next < args.length) {
			throw new IllegalArgumentException(target + " takes " + next + " argument(s), " + args.length + " given");
		}
		Object instance = Modifier.isStatic(m.getModifiers()) ? null : host.create(m.getDeclaringClass());
		return invoke(instance, m, values);
	}

	private boolean injectable(Class<?> type) {
		try {
			host.service(type);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	// ---------------------------------------------------------------- conversion

	/** Splits at commas outside {..} and [..]; a backslash keeps the next character as it is. */
	public static List<String> split(String text) {
		List<String> parts = new ArrayList<String>();
		StringBuilder cur = new StringBuilder();
		int depth = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < text.length()) {
				cur.append(text.charAt(++i));
				continue;
			}
			if (c == '{' || c == '[') {
				depth++;
			} else if (c == '}' || c == ']') {
				depth--;
			} else if (c == ',' && depth == 0) {
				parts.add(cur.toString().trim());
				cur.setLength(0);
				continue;
			}
			cur.append(c);
		}
		if (cur.length() > 0 || !parts.isEmpty()) {
			parts.add(cur.toString().trim());
		}
		return parts;
	}

	private static Class<?> raw(Type t) {
		if (t instanceof Class) {
			return (Class<?>) t;
		}
		if (t instanceof ParameterizedType) {
			return (Class<?>) ((ParameterizedType) t).getRawType();
		}
		return Object.class;
	}

	/** Converts the text to the given (generic) type. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public Object convert(String text, Type type) throws Exception {
		Class<?> cls = raw(type);
		if (text == null) {
			return null;
		}
		if (cls.isArray() || Collection.class.isAssignableFrom(cls)) {
			String inner = text.startsWith("[") && text.endsWith("]") ? text.substring(1, text.length() - 1) : text;
			List<String> parts = split(inner);
			Type elem = cls.isArray() ? cls.getComponentType()
					: type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0]
					: String.class;
			if (cls.isArray()) {
				Object arr = Array.newInstance(cls.getComponentType(), parts.size());
				for (int i = 0; i < parts.size(); i++) {
					Array.set(arr, i, convert(parts.get(i), elem));
				}
				return arr;
			}
			List list = new ArrayList();
			for (String p : parts) {
				list.add(convert(p, elem));
			}
			return list;
		}
		if (cls == TypedValue.class && text.startsWith("typed:")) {
			AppianTypeFactory tf = AppianTypeFactory.newInstance(null);
			return tf.toTypedValue(tf.toAppianElement(new TypedValue(null, typedValue(text.substring(6).trim()))));
		}
		if (text.startsWith("doc:")) {
			return convert(String.valueOf(upload(new File(text.substring(4)))), type);
		}
		if (text.startsWith("folder:")) {
			return convert(String.valueOf(folder(text.substring(7))), type);
		}
		if (cls == String.class || cls == Object.class || cls == CharSequence.class) {
			return text;
		}
		if (cls.isPrimitive() && text.isEmpty()) {
			throw new IllegalArgumentException("empty value for " + cls);
		}
		if (!cls.isPrimitive() && text.isEmpty() && cls != String.class) {
			return null;
		}
		if (cls == Long.class || cls == long.class) {
			return Long.valueOf(text.trim());
		}
		if (cls == Integer.class || cls == int.class) {
			return Integer.valueOf(text.trim());
		}
		if (cls == Double.class || cls == double.class) {
			return Double.valueOf(text.trim());
		}
		if (cls == Float.class || cls == float.class) {
			return Float.valueOf(text.trim());
		}
		if (cls == Short.class || cls == short.class) {
			return Short.valueOf(text.trim());
		}
		if (cls == Byte.class || cls == byte.class) {
			return Byte.valueOf(text.trim());
		}
		if (cls == BigDecimal.class) {
			return new BigDecimal(text.trim());
		}
		if (cls == BigInteger.class) {
			return new BigInteger(text.trim());
		}
		if (cls == Character.class || cls == char.class) {
			return text.charAt(0);
		}
		if (cls == Boolean.class || cls == boolean.class) {
			if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
				return Boolean.valueOf(text);
			}
			if (text.equals("1") || text.equals("0")) {
				return text.equals("1");
			}
			throw new IllegalArgumentException("not a boolean: " + text);
		}
		if (cls.isEnum()) {
			return Enum.valueOf((Class<Enum>) cls, text.trim());
		}
		if (cls == LocalDate.class) {
			return LocalDate.parse(text.trim());
		}
		if (cls == LocalDateTime.class) {
			return LocalDateTime.parse(text.trim().replace(' ', 'T'));
		}
		if (Date.class.isAssignableFrom(cls)) {
			long millis = parseDate(text.trim()).getTime();
			if (cls == Date.class) {
				return new Date(millis);
			}
			return cls.getConstructor(long.class).newInstance(millis);
		}
		if (text.startsWith("{") && text.endsWith("}")) {
			Object bean = bean(cls, text.substring(1, text.length() - 1));
			return bean instanceof TypedValue ? fieldValues((TypedValue) bean) : bean;
		}
		throw new IllegalArgumentException("cannot convert \"" + text + "\" to " + cls.getName());
	}

	/**
	 * A TypedValue argument's value: {name:value,...} a dictionary, [..] a list, else a number,
	 * boolean, date (yyyy-MM-dd), date and time (yyyy-MM-dd HH:mm[:ss]) or text, as it reads.
	 */
	private static Object typedValue(String text) throws ParseException {
		if (text.startsWith("{") && text.endsWith("}")) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (String part : split(text.substring(1, text.length() - 1))) {
				int colon = part.indexOf(':');
				if (colon < 1) {
					throw new IllegalArgumentException("not name:value in " + text + ": " + part);
				}
				map.put(part.substring(0, colon).trim(), typedValue(part.substring(colon + 1).trim()));
			}
			return map;
		}
		if (text.startsWith("[") && text.endsWith("]")) {
			List<Object> list = new ArrayList<Object>();
			for (String part : split(text.substring(1, text.length() - 1))) {
				list.add(typedValue(part));
			}
			return list;
		}
		if (text.isEmpty()) {
			return null;
		}
		if (text.matches("-?\\d+")) {
			return Long.valueOf(text);
		}
		if (text.matches("-?\\d*\\.\\d+")) {
			return Double.valueOf(text);
		}
		if (text.equals("true") || text.equals("false")) {
			return Boolean.valueOf(text);
		}
		if (text.matches("\\d{4}-\\d{2}-\\d{2}")) {
			return new java.sql.Date(parseDate(text).getTime());
		}
		if (text.matches("\\d{4}-\\d{2}-\\d{2}[ T]\\d{2}:\\d{2}(:\\d{2})?")) {
			return new java.sql.Timestamp(parseDate(text).getTime());
		}
		return text;
	}

	private static Date parseDate(String text) throws ParseException {
		String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd HH:mm",
			"yyyy-MM-dd", "HH:mm:ss"};
		for (String p : patterns) {
			SimpleDateFormat f = new SimpleDateFormat(p);
			f.setLenient(false);
			java.text.ParsePosition pos = new java.text.ParsePosition(0);
			Date d = f.parse(text, pos);
			if (d != null && pos.getIndex() == text.length()) {
				return d;
			}
		}
		throw new ParseException("not a date (yyyy-MM-dd[ HH:mm[:ss]]): " + text, 0);
	}

	/** A bean of the class from "field:value,other:value", set through its setters (or public fields). */
	private Object bean(Class<?> cls, String body) throws Exception {
		Object bean = cls.getConstructor().newInstance();
		for (String part : split(body)) {
			int colon = part.indexOf(':');
			if (colon < 1) {
				throw new IllegalArgumentException("not field:value in " + cls.getSimpleName() + ": " + part);
			}
			String field = part.substring(0, colon).trim();
			String value = part.substring(colon + 1).trim();
			Method setter = null;
			for (Method m : cls.getMethods()) {
				if (m.getParameterCount() == 1 && m.getName().equalsIgnoreCase("set" + field)) {
					setter = m;
				}
			}
			if (setter != null) {
				invoke(bean, setter, convert(value, setter.getGenericParameterTypes()[0]));
				continue;
			}
			Field f = cls.getField(field);
			f.set(bean, convert(value, f.getGenericType()));
		}
		return bean;
	}

	/**
	 * A typed value whose type (known to the TypeService) has fields and whose value is still text
	 * gets an Object[] of the field values: 1 Long, 2 Double, 7 java.sql.Date, 8 Time, 9 Timestamp,
	 * 26 Long 1 or 0 (true, false), others text; an empty item is null.
	 */
	private TypedValue fieldValues(TypedValue tv) throws Exception {
		if (tv.getInstanceType() == null || !(tv.getValue() instanceof String)) {
			return tv;
		}
		NamedTypedValue[] fields;
		try {
			fields = host.service(TypeService.class).getInstanceProperties(tv.getInstanceType());
		} catch (InvalidTypeException e) {
			return tv;
		}
		if (fields.length == 0) {
			return tv;
		}
		String text = (String) tv.getValue();
		List<String> parts = split(text.startsWith("[") && text.endsWith("]") ? text.substring(1, text.length() - 1) : text);
		Object[] values = new Object[fields.length];
		for (int i = 0; i < values.length && i < parts.size(); i++) {
			String v = parts.get(i);
			long type = fields[i].getInstanceType();
			values[i] = v.isEmpty() ? null
					: type == 1L ? Long.valueOf(v)
					: type == 2L ? Double.valueOf(v)
					: type == 7L ? java.sql.Date.valueOf(v)
					: type == 8L ? java.sql.Time.valueOf(v)
					: type == 9L ? new java.sql.Timestamp(parseDate(v).getTime())
					: type == 26L ? (Object) (Boolean.parseBoolean(v) || v.equals("1") ? 1L : 0L)
					: v;
		}
		tv.setValue(values);
		return tv;
	}

	private ContentService content() {
		return host.service(ContentService.class);
	}

	/** Id of the folder of that name under the community root; made when missing. */
	public Long folder(String name) throws Exception {
		ContentService cs = content();
		Long root = cs.getIdByUuid(StandInContentService.COMMUNITY_ROOT);
		ContentFilter f = new ContentFilter(ContentConstants.TYPE_FOLDER);
		f.setName(name);
		Content[] found = cs.getChildren(root, f, 0);
		if (found.length > 0) {
			return found[0].getId();
		}
		Content folder = new Content();
		folder.setType(ContentConstants.TYPE_FOLDER);
		folder.setName(name);
		folder.setParent(root);
		return cs.create(folder, ContentConstants.UNIQUE_NONE);
	}

	/** Uploads a local file as a new document (in the folder "Runner uploads"); returns its id. */
	public Long upload(File file) throws Exception {
		if (!file.isFile()) {
			throw new IllegalArgumentException("no such file: " + file);
		}
		String fileName = file.getName();
		int dot = fileName.lastIndexOf('.');
		Document d = new Document(folder(UPLOAD_FOLDER), dot > 0 ? fileName.substring(0, dot) : fileName,
				dot > 0 ? fileName.substring(dot + 1) : "");
		ContentService cs = content();
		Long id = cs.create(d, ContentConstants.UNIQUE_NONE);
		Files.copy(file.toPath(), new File(cs.getInternalFilename(id)).toPath(), StandardCopyOption.REPLACE_EXISTING);
		cs.setSizeOfDocumentVersion(id);
		return id;
	}

	/** A bean without its own toString as {property:value,...}, like the input form. */
	private String bean(Object value) throws ReflectiveOperationException {
		java.util.TreeMap<String, Object> props = new java.util.TreeMap<String, Object>();
		for (Method m : value.getClass().getMethods()) {
			String n = m.getName();
			// a getter that opens a stream (a document's getInputStream) is no property to print
			if (m.getParameterCount() == 0 && m.getDeclaringClass() != Object.class && m.getReturnType() != void.class
					&& !AutoCloseable.class.isAssignableFrom(m.getReturnType())
					&& (n.startsWith("get") && n.length() > 3 || n.startsWith("is") && n.length() > 2)) {
				String p = n.substring(n.startsWith("get") ? 3 : 2);
				props.put(Character.toLowerCase(p.charAt(0)) + p.substring(1), m.invoke(value));
			}
		}
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, Object> e : props.entrySet()) {
			sb.append(sb.length() == 1 ? "" : ", ").append(e.getKey()).append(':').append(format(e.getValue(), false));
		}
		return sb.append('}').toString();
	}

	/** Text of a value for printing; document ids also with their file's path. */
	public String format(Object value, boolean document) {
		if (value == null) {
			return "null";
		}
		if (value.getClass().isArray()) {
			StringBuilder sb = new StringBuilder("[");
			for (int i = 0; i < Array.getLength(value); i++) {
				sb.append(i == 0 ? "" : ", ").append(format(Array.get(value, i), document));
			}
			return sb.append(']').toString();
		}
		if (value instanceof TypedValue) {
			// a data type value: its type id, then its value (a data type's fields as a list)
			return "(type " + ((TypedValue) value).getInstanceType() + ") " + format(((TypedValue) value).getValue(), false);
		}
		if (value instanceof Collection) {
			return format(((Collection<?>) value).toArray(), document);
		}
		if (!value.getClass().getName().startsWith("java.")) {
			try {
				if (value.getClass().getMethod("toString").getDeclaringClass() == Object.class) {
					return bean(value);
				}
			} catch (ReflectiveOperationException e) {
				return String.valueOf(value);
			}
		}
		if (document && value instanceof Long) {
			try {
				return value + " (file: " + content().getInternalFilename((Long) value) + ")";
			} catch (Exception e) {
				return value + " (no file: " + e.getMessage() + ")";
			}
		}
		return String.valueOf(value);
	}
}
