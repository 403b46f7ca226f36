/*
 * Part of the apt tool stand-in (see Apt): shows javac's javax.lang.model elements, annotation
 * mirrors and values as the com.sun.mirror declarations apt processors read.
 */
package apt;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.DeclaredType;

import com.sun.mirror.declaration.AnnotationTypeDeclaration;
import com.sun.mirror.declaration.AnnotationTypeElementDeclaration;
import com.sun.mirror.declaration.ClassDeclaration;
import com.sun.mirror.declaration.ConstructorDeclaration;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.EnumConstantDeclaration;
import com.sun.mirror.declaration.EnumDeclaration;
import com.sun.mirror.declaration.FieldDeclaration;
import com.sun.mirror.declaration.InterfaceDeclaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.type.AnnotationType;
import com.sun.mirror.util.SourcePosition;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.util.TreePath;
import com.sun.source.util.Trees;

final class Mirror implements InvocationHandler {

	/** apt's "file:line" form, which the trace-report processor reads the line from. */
	record Position(File file, int line, int column) implements SourcePosition {
		@Override
		public String toString() {
			return file.getPath() + ":" + line;
		}
	}

	private final Object target;
	/** The annotated element, for annotation mirrors and values. */
	private final Element owner;
	private final Trees trees;

	private Mirror(Object target, Element owner, Trees trees) {
		this.target = target;
		this.owner = owner;
		this.trees = trees;
	}

	static Object wrap(Object target, Element owner, Trees trees) {
		if (target == null) {
			return null;
		}
		Class<?> type = target instanceof Element element ? declarationType(element)
				: target instanceof AnnotationMirror ? com.sun.mirror.declaration.AnnotationMirror.class
				: target instanceof AnnotationValue ? com.sun.mirror.declaration.AnnotationValue.class
				: AnnotationType.class;
		return Proxy.newProxyInstance(Mirror.class.getClassLoader(), new Class<?>[] { type }, new Mirror(target, owner, trees));
	}

	static Object unwrap(Object mirror) {
		return ((Mirror) Proxy.getInvocationHandler(mirror)).target;
	}

	static Object unsupported(Method method) {
		throw new UnsupportedOperationException(method.getName() + " is not in the apt stand-in");
	}

	private static Class<?> declarationType(Element element) {
		switch (element.getKind()) {
		case CLASS:
		case RECORD:
			return ClassDeclaration.class;
		case ENUM:
			return EnumDeclaration.class;
		case INTERFACE:
			return InterfaceDeclaration.class;
		case ANNOTATION_TYPE:
			return AnnotationTypeDeclaration.class;
		case METHOD:
			return element.getEnclosingElement().getKind() == ElementKind.ANNOTATION_TYPE
					? AnnotationTypeElementDeclaration.class : MethodDeclaration.class;
		case CONSTRUCTOR:
			return ConstructorDeclaration.class;
		case FIELD:
			return FieldDeclaration.class;
		case ENUM_CONSTANT:
			return EnumConstantDeclaration.class;
		default:
			return Declaration.class;
		}
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		switch (method.getName()) {
		case "equals":
			return args[0] != null && Proxy.isProxyClass(args[0].getClass())
					&& Proxy.getInvocationHandler(args[0]) instanceof Mirror other && other.target.equals(target);
		case "hashCode":
			return target.hashCode();
		case "toString":
			return target.toString();
		case "getSimpleName":
			// apt names a constructor after its class
			Element element = (Element) target;
			return (element.getKind() == ElementKind.CONSTRUCTOR ? element.getEnclosingElement() : element).getSimpleName().toString();
		case "getQualifiedName":
			return ((TypeElement) target).getQualifiedName().toString();
		case "getDeclaringType":
			return wrap(((Element) target).getEnclosingElement(), null, trees);
		case "getAnnotationMirrors":
			List<Object> mirrors = new ArrayList<>();
			for (AnnotationMirror mirror : ((Element) target).getAnnotationMirrors()) {
				mirrors.add(wrap(mirror, (Element) target, trees));
			}
			return mirrors;
		case "getAnnotationType":
			return wrap(((AnnotationMirror) target).getAnnotationType(), owner, trees);
		case "getDeclaration":
			return wrap(((DeclaredType) target).asElement(), null, trees);
		case "getPosition":
			return position();
		case "getElementValues":
			Map<Object, Object> values = new LinkedHashMap<>();
			for (Map.Entry<? extends ExecutableElement, ? extends AnnotationValue> entry : ((AnnotationMirror) target).getElementValues().entrySet()) {
				values.put(wrap(entry.getKey(), null, trees), wrap(entry.getValue(), owner, trees));
			}
			return values;
		case "getValue":
			return value(((AnnotationValue) target).getValue());
		// Any method not listed above throws UnsupportedOperationException here. apt's
		// declarations implemented the whole com.sun.mirror interfaces, including methods such as
		// getModifiers or accept.
		default:
			return unsupported(method);
		}
	}

	/** The position of an annotation mirror in its source file. */
	private Position position() {
		TreePath path = trees.getPath(owner, (AnnotationMirror) target);
		if (path == null) {
			return null;
		}
		CompilationUnitTree unit = path.getCompilationUnit();
		long start = trees.getSourcePositions().getStartPosition(unit, path.getLeaf());
		return new Position(new File(unit.getSourceFile().toUri()), (int) unit.getLineMap().getLineNumber(start),
				(int) unit.getLineMap().getColumnNumber(start));
	}

	/** apt gives arrays as a list of values, enum constants and nested annotations as mirrors. */
	private Object value(Object value) {
		if (value instanceof List<?> list) {
			List<Object> values = new ArrayList<>();
			for (Object item : list) {
				values.add(wrap(item, owner, trees));
			}
			return values;
		}
		// A class literal value is returned as a javax.lang.model TypeMirror, unlike apt, which
		// gave a com.sun.mirror TypeMirror.
		return value instanceof Element || value instanceof AnnotationMirror ? wrap(value, owner, trees) : value;
	}
}
