/*
 * Builds the same XML trace report through the older apt Mirror API, covering both Requirement and
 * UseCase. The environment constructor resolves both annotation type declarations and creates the
 * timestamped root. process() gathers the declarations annotated with either type and adds one
 * artefact per matching annotation mirror. Each artefact holds an id, a location and one child
 * element per explicitly given annotation member. Each call to process() then writes the document
 * as trace-report.xml at the top of the class output tree.
 */
package com.pelnevio.annotation;

import com.sun.mirror.apt.AnnotationProcessor;
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.apt.Filer;
import com.sun.mirror.declaration.AnnotationMirror;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;
import com.sun.mirror.declaration.AnnotationTypeElementDeclaration;
import com.sun.mirror.declaration.AnnotationValue;
import com.sun.mirror.declaration.ClassDeclaration;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.InterfaceDeclaration;
import com.sun.mirror.declaration.MemberDeclaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.util.SourcePosition;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * An apt annotation processor that builds an XML trace report of the Java code elements
 * annotated with Requirement or UseCase.
 */
public class RequirementAnnotationProcessor implements AnnotationProcessor
{

    /**
     * Also read by the factory to advertise support, and here to look up the annotation type
     * declarations.
     */
    public static final String REQ_ANNOTATION = "com.pelnevio.annotation.Requirement";

    public static final String UC_ANNOTATION = "com.pelnevio.annotation.UseCase";

    private static final DateFormat OUT_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * Supplied by the factory; every lookup, declaration query and file creation goes through it.
     */
    private AnnotationProcessorEnvironment env;
    private AnnotationTypeDeclaration requirementDeclaration;
    private AnnotationTypeDeclaration usecaseDeclaration;

    /**
     * The report document built up by processAnnotations and written by serialiseXML.
     */
    private Document outputRoot;
    private static final Namespace TRACE_RPT_NAMESPACE = Namespace.getNamespace("xtr","http://www.tracevendor.example/xuse/trace-report");
    
    public RequirementAnnotationProcessor()
    {
        requirementDeclaration = (AnnotationTypeDeclaration) env.getTypeDeclaration(REQ_ANNOTATION);
        usecaseDeclaration = (AnnotationTypeDeclaration) env.getTypeDeclaration(UC_ANNOTATION);
        outputRoot = new Document(new Element("trace-report",TRACE_RPT_NAMESPACE));
        outputRoot.getRootElement().setAttribute("created", ""+OUT_FORMAT.format(Calendar.getInstance().getTime()));
    }

    public RequirementAnnotationProcessor(AnnotationProcessorEnvironment env)
    {
        this.env = env;
        // Resolved once here. processAnnotations compares each mirror's declaration against
        // these with equals.
        requirementDeclaration = (AnnotationTypeDeclaration) env.getTypeDeclaration(REQ_ANNOTATION);
        usecaseDeclaration = (AnnotationTypeDeclaration) env.getTypeDeclaration(UC_ANNOTATION);
        outputRoot = new Document(new Element("trace-report", TRACE_RPT_NAMESPACE));
        outputRoot.getRootElement().setAttribute("created", ""+OUT_FORMAT.format(Calendar.getInstance().getTime()));
    }

    public void process()
    {
        outputRoot.getRootElement().setAttribute("base-uri",getBaseUri());
        outputRoot.getRootElement().setAttribute("base-id",getBaseId());

        // The two lookups are combined into one collection, so a single loop handles both
        // annotation types.
        Collection<Declaration> declarations = env.getDeclarationsAnnotatedWith(requirementDeclaration);
        declarations.addAll(env.getDeclarationsAnnotatedWith(usecaseDeclaration));
        for (Declaration declaration : declarations)
        {
            processAnnotations(declaration);
        }

        // Runs once per process() call, after every declaration has been added.
        serialiseXML();
    }

    private String getBaseUri()
    {
        return System.getProperty("annotation.requirement.base.uri","edit-me");
    }

    private String getBaseId()
    {
        return System.getProperty("annotation.requirement.base.id","edit-me");
    }

    /**
     * Scans every annotation on the declaration and ignores types other than the two tracked ones.
     * A declaration with both Requirement and UseCase gets two artefacts.
     */
    private void processAnnotations(Declaration declaration)
    {
        Collection<AnnotationMirror> annotations = declaration.getAnnotationMirrors();
        for (AnnotationMirror mirror : annotations)
        {
            if (mirror.getAnnotationType().getDeclaration().equals(requirementDeclaration)||
                    mirror.getAnnotationType().getDeclaration().equals(usecaseDeclaration))
            {
            Element child = new Element("artefact",TRACE_RPT_NAMESPACE);
            // The artefact is attached to the root before it is filled; later changes to the same
            // JDOM element still appear in the output.
            outputRoot.getRootElement().addContent(child);

            SourcePosition position = mirror.getPosition();
            Map<AnnotationTypeElementDeclaration, AnnotationValue> values = mirror.getElementValues();

            String idStr = resolveName(declaration);
            child.setAttribute("type",resolveDeclaration(declaration));
            // The position's string form is passed on, and resolveRelPath uses whatever follows
            // its last colon as the fragment.
            child.setAttribute("uri",resolveRelPath(position.toString(),idStr));

            Element id = new Element("id",TRACE_RPT_NAMESPACE);
            id.setText(idStr);
            Element location = new Element("location",TRACE_RPT_NAMESPACE);
            location.setText(position.toString());
            child.addContent(id);
            child.addContent(location);


            // getElementValues holds only members written explicitly in the annotation, so
            // defaulted members produce no child elements.
            for (Map.Entry<AnnotationTypeElementDeclaration, AnnotationValue> entry : values.entrySet())
            {
                appendValues(child,entry);
            }
            }

        }
    }

    /**
     * The checks go from subtypes to supertypes. Class and interface declarations are type
     * declarations, and types and methods are member declarations. Testing in this order lets the
     * specific label win, and fields and constructors end up as "java:member".
     */
    private String resolveDeclaration(Declaration declaration)
    {
        if (declaration != null)
        {
            if (declaration instanceof MethodDeclaration)
            {
                return "java:method";
            }
            else if (declaration instanceof ClassDeclaration)
            {
                return "java:class";
            }
            else if (declaration instanceof InterfaceDeclaration)
            {
                return "java:interface";
            }
            else if (declaration instanceof TypeDeclaration)
            {
                return "java:type";
            }
            else if (declaration instanceof MemberDeclaration)
            {
                return "java:member";
            }
            return "java:unknown";
        }
        return null;
    }

    /**
     * TypeDeclaration is checked first because it is also a MemberDeclaration. Without that order,
     * a nested type would be named through its declaring type.
     */
    private String resolveName(Declaration declaration)
    {
        if (declaration != null)
        {
            if (declaration instanceof TypeDeclaration)
            {
                return ((TypeDeclaration)declaration).getQualifiedName();
            }
            else if (declaration instanceof MethodDeclaration)
            {
                TypeDeclaration typeDec = ((MethodDeclaration)declaration).getDeclaringType();
                return typeDec.getQualifiedName()+"#"+declaration.getSimpleName();
            }
            else if (declaration instanceof MemberDeclaration)
            {
                TypeDeclaration typeDec = ((MemberDeclaration)declaration).getDeclaringType();
                return typeDec.getQualifiedName()+"#"+declaration.getSimpleName();
            }
            return "java:unknown";
        }
        return null;
    }

    /**
     * Same rule as the javac processor's version. For example, "Foo.java:42" with "com.x.Foo#bar"
     * gives "com/x/Foo.html#42".
     */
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

    /**
     * An array-valued member arrives as a Collection of AnnotationValue and yields one element per
     * item; any other value yields a single element. For example, traceTo={"R1","R2"} on
     * Requirement gives two trace-to elements with class="requirement". Only traceTo gets the
     * class attribute.
     */
    private void appendValues(Element parent,Map.Entry<AnnotationTypeElementDeclaration, AnnotationValue> entry)
    {
        AnnotationTypeElementDeclaration elemDecl = entry.getKey();

        // The label comes from the annotation type that declares the member, for example
        // "requirement" or "usecase".
        String typeStr = getAnnotationType(elemDecl.getDeclaringType());

        AnnotationValue value = entry.getValue();
        if (value != null)
        {
            Object val = value.getValue();
            if (val instanceof Collection)
            {
                for (AnnotationValue currentVal : (Collection<AnnotationValue>)val)
                {
                    Element child = new Element(resolveXMLElementName(elemDecl.getSimpleName()),TRACE_RPT_NAMESPACE);
                    if (typeStr != null && elemDecl.getSimpleName().equals("traceTo"))
                    {
                        child.setAttribute("class",typeStr);
                    }
                    child.addContent(currentVal.getValue().toString());
                    parent.addContent(child);
                }
            }
            else
            {
                // The single-value branch uses the Java member name as the element name without
                // renaming, for example "status".
                Element child = new Element(elemDecl.getSimpleName(),TRACE_RPT_NAMESPACE);
                if (typeStr != null && elemDecl.getSimpleName().equals("traceTo"))
                {
                    child.setAttribute("class",typeStr);
                }
                child.addContent(value.getValue().toString());
                parent.addContent(child);
            }
        }
    }


    private void serialiseXML()
    {
        XMLOutputter xmlOutputter = new XMLOutputter(Format.getPrettyFormat());
        try
        {
            // CLASS_TREE with an empty package puts the file at the root of the class output. A
            // null charset means the platform default encoding.
            PrintWriter writer =
                    env.getFiler().createTextFile(Filer.Location.CLASS_TREE, "",
                            new File("trace-report.xml"), null);
            xmlOutputter.output(outputRoot,writer);
            writer.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Removes an "Annotation" suffix and lower-cases the rest, so "RequirementAnnotation" gives
     * "requirement" and "UseCase" gives "usecase". A null declaration gives null.
     */
    private String getAnnotationType(AnnotationTypeDeclaration declaringClass)
    {
        if (declaringClass == null){ return null; }
        if (declaringClass.getSimpleName().endsWith("Annotation"))
        {
            return  declaringClass.getSimpleName().substring(0,declaringClass.getSimpleName().indexOf("Annotation")).toLowerCase();
        }
        else
        {
            return  declaringClass.getSimpleName().toLowerCase();
        }
    }

    /**
     * Only traceTo is renamed, to "trace-to"; every other member name is used as given.
     */
    private String resolveXMLElementName(String javaName)
    {
        if (javaName == null) { return null;}
        if (javaName.equals("traceTo"))
        {
            return "trace-to";
        }
        return javaName;
    }
 }
