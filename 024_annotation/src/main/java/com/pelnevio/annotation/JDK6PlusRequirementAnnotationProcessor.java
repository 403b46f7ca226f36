/*
 * Builds an XML trace report from the elements that carry Requirement, using the
 * javax.annotation.processing API. A single JDOM document lives in a field for the life of the
 * processor instance. The constructor creates the root and stamps its creation time. Each round
 * appends one "artefact" element per annotated element and takes its line number and file name
 * from javac's internal tree API. When processingOver reports the last round, the whole document
 * is written once to trace-report.xml in the source output location.
 */
package com.pelnevio.annotation;

import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.tools.javac.model.JavacElements;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.util.Pair;

import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Filer;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;
import javax.tools.FileObject;
import javax.tools.JavaFileObject;
import javax.tools.StandardLocation;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * An annotation processor that builds an XML trace report of the Java code elements
 * annotated with Requirement.
 */
@SupportedAnnotationTypes({ JDK6PlusRequirementAnnotationProcessor.REQ_ANNOTATION, JDK6PlusRequirementAnnotationProcessor.UC_ANNOTATION})
@SupportedSourceVersion(SourceVersion.RELEASE_6)
public class JDK6PlusRequirementAnnotationProcessor extends AbstractProcessor
{

    // Both names must be compile-time constants, because the class-level SupportedAnnotationTypes
    // annotation refers to them.
    public static final String REQ_ANNOTATION = "com.pelnevio.annotation.Requirement";
    public static final String UC_ANNOTATION = "com.pelnevio.annotation.UseCase";
    // The format has seconds precision and no time zone, and it formats in the JVM's default zone.
    private static final DateFormat OUT_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    // Created in the constructor and added to in every round, so artefacts from all rounds end up
    // in one report.
    private Document outputRoot;
    private static final Namespace TRACE_RPT_NAMESPACE = Namespace.getNamespace("xtr","http://www.tracevendor.example/xuse/trace-report");
    
    // Javac's processor discovery creates processors through this public no-arg constructor. The
    // "created" time is therefore fixed when the processor is built, not when the report is
    // written.
    public JDK6PlusRequirementAnnotationProcessor()
    {
        outputRoot = new Document(new Element("trace-report",TRACE_RPT_NAMESPACE));
        outputRoot.getRootElement().setAttribute("created", ""+OUT_FORMAT.format(Calendar.getInstance().getTime()));
    }

    // Accepts an apt environment only to match the apt-style signature; the argument is unused and
    // construction goes through the no-arg path.
    public JDK6PlusRequirementAnnotationProcessor(AnnotationProcessorEnvironment env)
    {
        this();
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv)
    {
        // Runs again in every round; setAttribute replaces the earlier value, so the root keeps
        // one base-uri and one base-id.
        outputRoot.getRootElement().setAttribute("base-uri",getBaseUri());
        outputRoot.getRootElement().setAttribute("base-id",getBaseId());


        for (javax.lang.model.element.Element elem : roundEnv.getElementsAnnotatedWith(Requirement.class))
        {

            Requirement req = elem.getAnnotation(Requirement.class);
            if (req != null)
            {
                // Goes to the compiler's diagnostic output as a NOTE, for example "annotation
                // found in save with status draft and traceTo [R1, R2]".
                String message = "annotation found in " + elem.getSimpleName() + " with status " + req.status() +
                                         " and traceTo " + debugArray(req.traceTo());
                processingEnv.getMessager().printMessage(Diagnostic.Kind.NOTE,
                                                         message);
            }

            Element child = new Element("artefact",TRACE_RPT_NAMESPACE);
            Element id = new Element("id",TRACE_RPT_NAMESPACE);
            Element location = new Element("location",TRACE_RPT_NAMESPACE);

            // The element kind, qualified name, line and file are resolved separately, and each is
            // read from the same element.
            String type = resolveDeclaration(elem);
            String qName = resolveName(elem);
            int lineNumber = getLineNumber(elem);
            String javaFile = getSourceFile(elem);

            // Produces text such as "Foo.java: 42"; the number is -1 when no source tree or source
            // file is found.
            location.addContent(javaFile+": "+lineNumber);
            id.addContent(qName);
            child.addContent(id);
            child.addContent(location);
            child.setAttribute(new Attribute("type",type));
            child.setAttribute(new Attribute("uri",resolveRelPath(""+lineNumber,qName)));

            String status = req.status();

            // Adds one trace-to child per traceTo entry, and every child carries the same status.
            // An empty array adds none.
            for (String traceTo : req.traceTo())
            {
                Element traceToElement = new Element("trace-to",TRACE_RPT_NAMESPACE);
                traceToElement.addContent(traceTo);
                traceToElement.setAttribute(new Attribute("class","requirement"));
                traceToElement.setAttribute(new Attribute("status",status));
                child.addContent(traceToElement);
            }

            outputRoot.getRootElement().addContent(child);

        }


        // True only in the final round. Serialising here, rather than every round, writes the
        // accumulated document exactly once.
        if (roundEnv.processingOver())
        {
            serialiseXML();
        }

        // Returning true claims the supported annotations, so later processors are not offered
        // them.
        return true;
    }

    private String getBaseUri()
    {
        // Both base values come from JVM system properties and fall back to "edit-me" when a
        // property is unset.
        return System.getProperty("annotation.requirement.base.uri","edit-me");
    }

    private String getBaseId()
    {
        return System.getProperty("annotation.requirement.base.id","edit-me");
    }

    // Maps six kinds to labels. Kinds such as enums, annotation types and parameters fall to
    // "java:unknown", and a null element gives null.
    private String resolveDeclaration(javax.lang.model.element.Element element)
    {
        if (element != null)
        {
            if (element.getKind().equals(ElementKind.METHOD))
            {
                return "java:method";
            }
            else if (element.getKind().equals(ElementKind.CLASS))
            {
                return "java:class";
            }
            else if (element.getKind().equals(ElementKind.INTERFACE))
            {
                return "java:interface";
            }
            else if (element.getKind().equals(ElementKind.TYPE_PARAMETER))
            {
                return "java:type";
            }
            else if (element.getKind().equals(ElementKind.FIELD))
            {
                return "java:member";
            }
            else if (element.getKind().equals(ElementKind.CONSTRUCTOR))
            {
                return "java:constructor";
            }
            return "java:unknown";
        }
        return null;
    }

    // Types give their qualified name. Methods, constructors and fields give "Owner#name", for
    // example "com.x.Foo#bar", or "com.x.Foo#<init>" for a constructor. The casts require the
    // enclosing element to be a TypeElement. Any other kind gives "java:unknown".
    private String resolveName(javax.lang.model.element.Element elem)
    {
        if (elem != null)
        {
            String qName = "java:unknown";
            ElementKind kind = elem.getKind();
            if (kind == ElementKind.CLASS || kind == ElementKind.INTERFACE)
            {
                qName = ((TypeElement)elem).getQualifiedName().toString();
            }
            else if (kind == ElementKind.METHOD||kind == ElementKind.CONSTRUCTOR)
            {
                TypeElement parentElement = (TypeElement) elem.getEnclosingElement();
                qName = parentElement.getQualifiedName().toString()+"#"+elem.getSimpleName();
            }
            else if (kind == ElementKind.FIELD)
            {
                TypeElement parentElement = (TypeElement) elem.getEnclosingElement();
                qName = parentElement.getQualifiedName().toString()+"#"+elem.getSimpleName();
            }

            return qName;
        }
        return null;
    }

    // Takes the text after the last colon as the line part and drops everything from the last '#'
    // in the id. It then turns dots into slashes. For example, ("Foo.java:42", "com.x.Foo#bar")
    // gives "com/x/Foo.html#42". A null argument gives null.
    private String resolveRelPath(String position,String idStr)
    {
        if (position != null && idStr != null)
        {
            String lineNo = position.substring(position.lastIndexOf(":")+1);
            String classStr = idStr.contains("#")?idStr.substring(0,idStr.lastIndexOf("#")):idStr;
            return classStr.replace(".","/")+".html#"+lineNo;
        }
        return null;
    }

    // Writes pretty-printed output into the unnamed package of SOURCE_OUTPUT. The Filer rejects a
    // second creation of the same resource within one compilation, which is why this runs only in
    // the final round. Any IOException is printed and swallowed, so compilation goes on without a
    // report.
    private void serialiseXML()
    {
        XMLOutputter xmlOutputter = new XMLOutputter(Format.getPrettyFormat());
        Writer writer = null;
        try
        {
            Filer filer = processingEnv.getFiler();
            FileObject fileObj = filer.createResource(StandardLocation.SOURCE_OUTPUT,"","trace-report.xml");
            writer = fileObj.openWriter();

            xmlOutputter.output(outputRoot,writer);
            writer.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private int getLineNumber(javax.lang.model.element.Element elem)
    {
        // relies on javac internals to map the element to its source tree
        JavacElements javacElements = (JavacElements)processingEnv.getElementUtils();

        // Returns null when the element has no source tree available, for example one loaded from
        // a class file; the method then reports -1.
        Pair<JCTree, JCTree.JCCompilationUnit> treeTop =
                javacElements.getTreeAndTopLevel(elem, null, null);
        if (treeTop == null)
            return -1;
        JCTree tree = treeTop.fst;
        JCTree.JCCompilationUnit toplevel = treeTop.snd;
        JavaFileObject sourcefile = toplevel.sourcefile;
        if (sourcefile == null)
            return -1;
        // tree.pos is a character offset into the file, and the line map turns it into a 1-based
        // line number.
        return toplevel.lineMap.getLineNumber(tree.pos);
    }

    private String getSourceFile(javax.lang.model.element.Element elem)
    {
        JavacElements javacElements = (JavacElements)processingEnv.getElementUtils();
        Pair<JCTree, JCTree.JCCompilationUnit> treeTop =
                javacElements.getTreeAndTopLevel(elem, null, null);
        if (treeTop == null)
            return null;
        JCTree.JCCompilationUnit toplevel = treeTop.snd;
        // Keeps only the text after the last '/', so "src/com/x/Foo.java" becomes "Foo.java". A
        // name without '/' is returned unchanged.
        String fileName = toplevel.sourcefile.getName().toString();
        if (fileName.lastIndexOf("/") != -1)
        {
            return fileName.substring(fileName.lastIndexOf("/")+1);
        }
        return fileName;
    }

    private String debugArray(String[] array)
    {
        // Tolerates null and otherwise gives the bracketed, comma-separated form, for example
        // "[R1, R2]".
        return (array!=null)? Arrays.toString(array):null;
    }
}
