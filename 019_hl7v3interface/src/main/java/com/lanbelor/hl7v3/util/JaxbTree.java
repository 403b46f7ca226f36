package com.lanbelor.hl7v3.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementDecl;

import com.lanbelor.hl7v3.ws.common.ObjectFactory;

/**
 * Builds trees of the generated HL7 v3 classes by property name, so that one creator serves the
 * interactions and message types that share an element layout (e.g. controlActProcess/subject/
 * registrationEvent/subject1/patient in every feed message).
 * <p>
 * Properties are read through the generated getters and setters. New objects get the fixed values
 * of their attributes (classCode, determinerCode, ...) written out; values whose class is a
 * superclass of the property type (e.g. an II for a PRPAMT201302UV02PatientId) are copied into the
 * property type; strings are turned into enum constants; nillable or substitutable elements are
 * wrapped in the JAXBElement that the ObjectFactory declares for them.
 */
public final class JaxbTree {

	private static final ObjectFactory FACTORY = new ObjectFactory();

	private static final Map<String, Method> DECLARATIONS = new ConcurrentHashMap<>();

	private JaxbTree() {
	}

	/**
	 * @return a new instance of type with its fixed attribute values set
	 */
	public static <T> T create(Class<T> type) {
		try {
			T ret = type.getDeclaredConstructor().newInstance();
			for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (f.isAnnotationPresent(XmlAttribute.class) && !List.class.isAssignableFrom(f.getType())
							&& !Modifier.isStatic(f.getModifiers())) {
						f.setAccessible(true);
						if (f.get(ret) == null) {
							Method getter = getter(type, f.getName());
							Object fixed = getter == null ? null : getter.invoke(ret);
							if (fixed != null)
								f.set(ret, fixed);
						}
					}
				}
			}
			return ret;
		}
		catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + type.getName(), e);
		}
	}

	/**
	 * @return true if the object has the property
	 */
	public static boolean has(Object parent, String property) {
		return parent != null && getter(parent.getClass(), property) != null;
	}

	/**
	 * @return the value of a single-valued property (unwrapped from its JAXBElement), created and set
	 *         when it is still empty
	 */
	@SuppressWarnings("unchecked")
	public static <T> T child(Object parent, String property) {
		Object value = get(parent, property);
		if (value instanceof JAXBElement)
			value = ((JAXBElement<?>) value).getValue();
		if (value == null) {
			value = create(valueClass(setterType(parent, property)));
			set(parent, property, value);
		}
		return (T) value;
	}

	/**
	 * Replaces a single-valued property with a new object.
	 * @return the new object
	 */
	@SuppressWarnings("unchecked")
	public static <T> T renew(Object parent, String property) {
		Object value = create(valueClass(setterType(parent, property)));
		set(parent, property, value);
		return (T) value;
	}

	/**
	 * Appends a new object to a list property.
	 * @return the new object
	 */
	@SuppressWarnings("unchecked")
	public static <T> T add(Object parent, String property) {
		Object value = create(valueClass(listType(parent, property)));
		addValue(parent, property, value);
		return (T) value;
	}

	/**
	 * Sets a single-valued property; null values are ignored.
	 */
	public static void set(Object parent, String property, Object value) {
		if (value == null)
			return;
		Type type = setterType(parent, property);
		Object v = wrap(parent.getClass(), property, type, convert(value, valueClass(type)));
		try {
			setter(parent.getClass(), property).invoke(parent, v);
		}
		catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot set " + property + " on " + parent.getClass().getName(), e);
		}
	}

	/**
	 * Appends a value to a list property; null values are ignored.
	 */
	@SuppressWarnings("unchecked")
	public static void addValue(Object parent, String property, Object value) {
		if (value == null)
			return;
		Type type = listType(parent, property);
		((List<Object>) get(parent, property)).add(wrap(parent.getClass(), property, type, convert(value, valueClass(type))));
	}

	/**
	 * @return the raw value of a property (a JAXBElement for wrapped ones)
	 */
	public static Object get(Object parent, String property) {
		Method getter = getter(parent.getClass(), property);
		if (getter == null)
			throw new IllegalArgumentException(parent.getClass().getName() + " has no property " + property);
		try {
			return getter.invoke(parent);
		}
		catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot read " + property + " of " + parent.getClass().getName(), e);
		}
	}

	/**
	 * Copies the fields of source into target (same class, or target a subclass of it).
	 */
	public static void copyFields(Object source, Object target) {
		try {
			for (Class<?> c = source.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (!Modifier.isStatic(f.getModifiers())) {
						f.setAccessible(true);
						f.set(target, f.get(source));
					}
				}
			}
		}
		catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convert(Object value, Class<?> type) {
		if (type.isInstance(value) || type == Object.class)
			return value;
		if (type.isEnum() && value instanceof String) {
			for (Object constant : type.getEnumConstants()) {
				if (((Enum) constant).name().equals(value))
					return constant;
			}
			try {
				return type.getMethod("fromValue", String.class).invoke(null, value);
			}
			catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException(value + " is no " + type.getSimpleName(), e);
			}
		}
		if (value.getClass().isAssignableFrom(type)) {
			Object ret = create(type);
			copyFields(value, ret);
			return ret;
		}
		throw new IllegalArgumentException(value.getClass().getSimpleName() + " does not fit " + type.getName());
	}

	private static Object wrap(Class<?> scope, String property, Type type, Object value) {
		if (!(type instanceof ParameterizedType) || ((ParameterizedType) type).getRawType() != JAXBElement.class)
			return value;
		Method decl = declaration(scope, property);
		try {
			return decl.invoke(FACTORY, value);
		}
		catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Method declaration(Class<?> scope, String property) {
		return DECLARATIONS.computeIfAbsent(scope.getName() + "#" + property, k -> {
			for (Class<?> c = scope; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Method m : ObjectFactory.class.getMethods()) {
					XmlElementDecl d = m.getAnnotation(XmlElementDecl.class);
					if (d != null && d.name().equals(property) && d.scope() == c)
						return m;
				}
			}
			throw new IllegalArgumentException("No element " + property + " declared in " + scope.getName());
		});
	}

	private static Class<?> valueClass(Type type) {
		if (type instanceof Class)
			return (Class<?>) type;
		if (type instanceof WildcardType)
			return valueClass(((WildcardType) type).getUpperBounds()[0]);
		ParameterizedType p = (ParameterizedType) type;
		if (p.getRawType() == JAXBElement.class)
			return valueClass(p.getActualTypeArguments()[0]);
		return (Class<?>) p.getRawType();
	}

	private static Type listType(Object parent, String property) {
		Method getter = getter(parent.getClass(), property);
		if (getter == null)
			throw new IllegalArgumentException(parent.getClass().getName() + " has no property " + property);
		// where the binding generalised the Java type (PRPAMT201302UV02Patient.id is a List<II>), @XmlElement keeps the schema's
		for (Class<?> c = parent.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			try {
				XmlElement element = c.getDeclaredField(property).getAnnotation(XmlElement.class);
				if (element != null && element.type() != XmlElement.DEFAULT.class)
					return element.type();
				break;
			}
			catch (NoSuchFieldException e) {
				// declared in a superclass
			}
		}
		return ((ParameterizedType) getter.getGenericReturnType()).getActualTypeArguments()[0];
	}

	private static Type setterType(Object parent, String property) {
		return setter(parent.getClass(), property).getGenericParameterTypes()[0];
	}

	private static Method getter(Class<?> type, String property) {
		String name = Character.toUpperCase(property.charAt(0)) + property.substring(1);
		for (String prefix : new String[] { "get", "is" }) {
			try {
				return type.getMethod(prefix + name);
			}
			catch (NoSuchMethodException e) {
				// try the next prefix
			}
		}
		return null;
	}

	private static Method setter(Class<?> type, String property) {
		String name = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
		for (Method m : type.getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == 1)
				return m;
		}
		throw new IllegalArgumentException(type.getName() + " has no setter for " + property);
	}
}
