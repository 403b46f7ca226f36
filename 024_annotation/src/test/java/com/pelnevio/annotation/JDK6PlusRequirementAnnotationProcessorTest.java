/*
 * Checks the processor end to end. Two sources are written to a temporary directory, and the
 * system javac runs JDK6PlusRequirementAnnotationProcessor over them with processing only. The
 * test then reads both the notes the processor reports as diagnostics and the trace-report.xml it
 * writes to the source output directory.
 */
package com.pelnevio.annotation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JDK6PlusRequirementAnnotationProcessorTest
{
    /**
     * Creates any missing parent directories and returns the written path.
     * RequirementAnnotationFactoryTest reuses it.
     */
    static Path write(Path dir, String name, String source) throws IOException
    {
        Path file = dir.resolve(name);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, source);
    }

    @Test
    void javacWritesTraceReportAndNotes(@TempDir Path dir) throws IOException
    {
        Path order = write(dir, "src/demo/Order.java", "package demo;\n"
                + "import com.pelnevio.annotation.Requirement;\n"
                + "@Requirement(status = \"done\", traceTo = {\"REQ-1\", \"REQ-2\"})\n"
                + "public class Order {}\n");
        Path invoice = write(dir, "src/demo/Invoice.java", "package demo;\n"
                + "import com.pelnevio.annotation.Requirement;\n"
                + "public class Invoice {\n"
                + "    @Requirement(status = \"open\")\n"
                + "    void cancel() {}\n"
                + "}\n");
        Path out = Files.createDirectories(dir.resolve("out"));

        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        try (StandardJavaFileManager files = javac.getStandardFileManager(null, null, null))
        {
            // -proc:only runs the processor without compiling, -cp lets the sources resolve the
            // annotation, and -s chooses where the report is written.
            List<String> options = List.of("-proc:only", "-processor", JDK6PlusRequirementAnnotationProcessor.class.getName(),
                    "-cp", System.getProperty("java.class.path"), "-s", out.toString());
            assertTrue(javac.getTask(null, files, diagnostics, options, null, files.getJavaFileObjects(order, invoice)).call());
        }

        // All messages are joined, so each check can search one string and show it on failure.
        String notes = diagnostics.getDiagnostics().stream().map(d -> d.getMessage(null)).collect(Collectors.joining("\n"));
        assertTrue(notes.contains("annotation found in Order with status done and traceTo [REQ-1, REQ-2]"), notes);
        assertTrue(notes.contains("annotation found in cancel with status open and traceTo []"), notes);

        String report = Files.readString(out.resolve("trace-report.xml"));
        // Occurrences are counted as split parts minus one: two artefacts, the class Order and the
        // method cancel.
        assertEquals(2, report.split("<xtr:artefact ").length - 1, report);
        // The 4 is the source line of the class declaration itself, below its annotation; the 5
        // for cancel is likewise the method's own line.
        assertTrue(report.contains("<xtr:artefact type=\"java:class\" uri=\"demo/Order.html#4\">"), report);
        assertTrue(report.contains("<xtr:id>demo.Order</xtr:id>"), report);
        assertTrue(report.contains("<xtr:location>Order.java: 4</xtr:location>"), report);
        assertTrue(report.contains("<xtr:trace-to class=\"requirement\" status=\"done\">REQ-2</xtr:trace-to>"), report);
        assertTrue(report.contains("<xtr:artefact type=\"java:method\" uri=\"demo/Invoice.html#5\">"), report);
        assertTrue(report.contains("<xtr:id>demo.Invoice#cancel</xtr:id>"), report);
        // Only REQ-1 and REQ-2 give trace-to entries, since cancel's traceTo is empty.
        assertEquals(2, report.split("<xtr:trace-to ").length - 1, report);
    }
}
