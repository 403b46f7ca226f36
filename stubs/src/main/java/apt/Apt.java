/*
 * Stand-in for the apt tool of JDK 5/6 (outside code, gone from today's JDKs): runs javac with a
 * processor that hands the sources' declarations to one apt AnnotationProcessorFactory through
 * the com.sun.mirror API, the way apt did, and closes the files the apt processor wrote.
 */
package apt;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.tools.FileObject;
import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;
import javax.tools.ToolProvider;

import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.apt.AnnotationProcessorFactory;
import com.sun.mirror.apt.Filer;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;
import com.sun.mirror.declaration.Declaration;
import com.sun.source.util.Trees;

public final class Apt extends AbstractProcessor {

	private final AnnotationProcessorFactory factory;
	private final List<PrintWriter> written = new ArrayList<>();
	private Trees trees;
	private boolean done;

	private Apt(AnnotationProcessorFactory factory) {
		this.factory = factory;
	}

	/** apt's command line: {@code -factory NAME}, then javac options and the source files. */
	public static void main(String[] args) throws Exception {
		System.exit(run(args));
	}

	/** Runs apt over the command line; 0 when javac succeeds. */
	public static int run(String... args) throws ReflectiveOperationException, IOException {
		String factoryName = null;
		List<String> options = new ArrayList<>();
		List<File> sources = new ArrayList<>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-factory")) {
				factoryName = args[++i];
			} else if (args[i].endsWith(".java")) {
				sources.add(new File(args[i]));
			} else {
				options.add(args[i]);
			}
		}
		AnnotationProcessorFactory factory = (AnnotationProcessorFactory) Class.forName(factoryName).getDeclaredConstructor().newInstance();
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		try (StandardJavaFileManager files = javac.getStandardFileManager(null, null, null)) {
			JavaCompiler.CompilationTask task = javac.getTask(null, files, null, options, null, files.getJavaFileObjectsFromFiles(sources));
			task.setProcessors(List.of(new Apt(factory)));
			return task.call() ? 0 : 1;
		}
	}

	@Override
	public synchronized void init(ProcessingEnvironment processingEnv) {
		super.init(processingEnv);
		trees = Trees.instance(processingEnv);
	}

	/** Every round reaches this processor, so the factory is asked even when no annotation is present. */
	@Override
	public Set<String> getSupportedAnnotationTypes() {
		return Set.of("*");
	}

	@Override
	public SourceVersion getSupportedSourceVersion() {
		return SourceVersion.latestSupported();
	}

	/** Like apt, runs the factory's processor once, over the declarations of the given sources. */
	@Override
	public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment round) {
		if (done) {
			return false;
		}
		done = true;
		Set<AnnotationTypeDeclaration> declarations = new LinkedHashSet<>();
		for (TypeElement annotation : annotations) {
			if (supports(annotation.getQualifiedName().toString())) {
				declarations.add((AnnotationTypeDeclaration) Mirror.wrap(annotation, null, trees));
			}
		}
		factory.getProcessorFor(declarations, environment(round)).process();
		for (PrintWriter writer : written) {
			writer.close();
		}
		return false;
	}

	private boolean supports(String name) {
		for (String supported : factory.supportedAnnotationTypes()) {
			if (supported.equals("*") || supported.equals(name)
					|| supported.endsWith(".*") && name.startsWith(supported.substring(0, supported.length() - 1))) {
				return true;
			}
		}
		return false;
	}

	private AnnotationProcessorEnvironment environment(RoundEnvironment round) {
		Filer filer = proxy(Filer.class, (proxy, method, args) -> {
			if (!method.getName().equals("createTextFile")) {
				return Mirror.unsupported(method);
			}
			return createTextFile((Filer.Location) args[0], (String) args[1], (File) args[2], (String) args[3]);
		});
		return proxy(AnnotationProcessorEnvironment.class, (proxy, method, args) -> {
			switch (method.getName()) {
			case "getFiler":
				return filer;
			case "getTypeDeclaration":
				return Mirror.wrap(processingEnv.getElementUtils().getTypeElement((String) args[0]), null, trees);
			case "getDeclarationsAnnotatedWith":
				// a modifiable set, as the apt processors add to it
				Collection<Declaration> declarations = new LinkedHashSet<>();
				for (Element element : round.getElementsAnnotatedWith((TypeElement) Mirror.unwrap(args[0]))) {
					declarations.add((Declaration) Mirror.wrap(element, null, trees));
				}
				return declarations;
			default:
				return Mirror.unsupported(method);
			}
		});
	}

	/** CLASS_TREE is javac's class output (-d), SOURCE_TREE its source output (-s). */
	private PrintWriter createTextFile(Filer.Location location, String pkg, File relativeName, String charsetName) {
		try {
			FileObject file = processingEnv.getFiler().createResource(location == Filer.Location.CLASS_TREE
					? StandardLocation.CLASS_OUTPUT : StandardLocation.SOURCE_OUTPUT, pkg, relativeName.getPath());
			PrintWriter writer = new PrintWriter(charsetName == null ? file.openWriter()
					: new OutputStreamWriter(file.openOutputStream(), charsetName));
			written.add(writer);
			return writer;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static <T> T proxy(Class<T> type, InvocationHandler handler) {
		return type.cast(Proxy.newProxyInstance(Apt.class.getClassLoader(), new Class<?>[] { type }, handler));
	}
}
