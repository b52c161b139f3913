// Stand-in for the host: makes plug-in objects by constructor injection and hands out its services.
package standin;

import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.process.framework.SmartServiceContext;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The host's part in making plug-in objects. Settings (system properties): {@code standin.home} (folder of
 * the stand-in host's state; default {@code <java.io.tmpdir>/standin-home}), {@code standin.user}
 * (default {@code administrator}), {@code standin.locale} (default {@code en_US}).
 * <p>
 * The stand-in of an SDK service type {@code X} is the class {@code standin.StandInX}, found by name, made
 * once per Host through its constructor {@code (Host)} or its no-argument one. An interface without such
 * a class gets an object whose every method throws UnsupportedOperationException.
 */
public class Host {
	private final File home;
	private final String user;
	private final Locale locale;
	private final Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();

	/** A host with the settings from the system properties. */
	public Host() {
		this(new File(System.getProperty("standin.home", new File(System.getProperty("java.io.tmpdir"),
				"standin-home").getPath())));
	}

	public Host(File home) {
		this.home = home.getAbsoluteFile();
		this.home.mkdirs();
		this.user = System.getProperty("standin.user", "administrator");
		this.locale = Locale.forLanguageTag(System.getProperty("standin.locale", "en_US").replace('_', '-'));
	}

	public File getHome() {
		return home;
	}

	public String getUser() {
		return user;
	}

	public Locale getLocale() {
		return locale;
	}

	/** What the host injects for a constructor or function parameter of this type. */
	@SuppressWarnings("unchecked")
	public synchronized <T> T service(Class<T> type) {
		if (type == SmartServiceContext.class) {
			return (T) new SmartServiceContext(user, locale, locale);
		}
		if (type == ServiceContext.class) {
			return (T) new ServiceContext(user, locale);
		}
		Object s = services.get(type);
		if (s == null) {
			s = make(type);
			services.put(type, s);
		}
		return (T) s;
	}

	private Object make(Class<?> type) {
		String name = "standin.StandIn" + type.getSimpleName();
		Class<?> impl;
		try {
			impl = Class.forName(name);
		} catch (ClassNotFoundException e) {
			if (!type.isInterface()) {
				throw new IllegalArgumentException("stand-in: cannot inject " + type.getName() + " (no " + name + ")");
			}
			return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
				if (method.getDeclaringClass() == Object.class) {
					return method.getName().equals("toString") ? "stand-in " + type.getSimpleName()
							: method.getName().equals("hashCode") ? System.identityHashCode(proxy) : proxy == args[0];
				}
				throw new UnsupportedOperationException("stand-in: no " + name + " for " + method);
			});
		}
		try {
			try {
				return impl.getConstructor(Host.class).newInstance(this);
			} catch (NoSuchMethodException e) {
				return impl.getConstructor().newInstance();
			}
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("stand-in: cannot make " + name + ": " + e, e);
		}
	}

	/** Makes the plug-in class as the host does: its (widest) public constructor, each parameter injected by type. */
	public <T> T create(Class<T> cls) throws ReflectiveOperationException {
		Constructor<?> chosen = null;
		for (Constructor<?> c : cls.getConstructors()) {
			if (chosen == null || c.getParameterCount() > chosen.getParameterCount()) {
				chosen = c;
			}
		}
		if (chosen == null) {
			throw new IllegalArgumentException("stand-in: " + cls.getName() + " has no public constructor");
		}
		Class<?>[] types = chosen.getParameterTypes();
		Object[] args = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			args[i] = service(types[i]);
		}
		return cls.cast(chosen.newInstance(args));
	}
}
