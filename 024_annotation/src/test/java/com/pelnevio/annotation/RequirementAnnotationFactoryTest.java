/*
 * Runs RequirementAnnotationFactory through Apt.run on one written source. It checks the
 * trace-report.xml in the class output directory, the compiled class beside it, and that a source
 * without annotations yields no report.
 */
package com.pelnevio.annotation;

import static com.pelnevio.annotation.JDK6PlusRequirementAnnotationProcessorTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import apt.Apt;

/** Runs the factory in the apt tool stand-in, as apt did. */
class RequirementAnnotationFactoryTest
{
    /**
     * Returns the exit code, 0 when compilation succeeds. -d is where both the classes and the
     * report go.
     */
    private static int apt(Path out, Path source) throws Exception
    {
        return Apt.run("-factory", RequirementAnnotationFactory.class.getName(), "-cp", System.getProperty("java.class.path"),
                "-d", Files.createDirectories(out).toString(), source.toString());
    }

    @Test
    void reportListsRequirementsAndUseCases(@TempDir Path dir) throws Exception
    {
        Path shop = write(dir, "demo/Shop.java", "package demo;\n"
                + "import com.pelnevio.annotation.Requirement;\n"
                + "import com.pelnevio.annotation.UseCase;\n"
                + "@Requirement(status = \"done\", traceTo = \"REQ-1\")\n"
                + "public class Shop {\n"
                + "    @UseCase(traceTo = {\"UC-1\", \"UC-2\"})\n"
                + "    void buy() {}\n"
                + "}\n");
        Path out = dir.resolve("classes");
        assertEquals(0, apt(out, shop));

        String report = Files.readString(out.resolve("trace-report.xml"));
        // Here 4 and 6 are the source lines of the @Requirement and @UseCase annotations, not of
        // the declarations below them, since positions are taken from the annotation.
        assertTrue(report.contains("<xtr:artefact type=\"java:class\" uri=\"demo/Shop.html#4\">"), report);
        // The location is the full source path, then a colon and the line with no space, unlike
        // the javac processor's report.
        assertTrue(report.contains("<xtr:location>" + shop + ":4</xtr:location>"), report);
        assertTrue(report.contains("<xtr:trace-to class=\"requirement\">REQ-1</xtr:trace-to>"), report);
        assertTrue(report.contains("<xtr:status>done</xtr:status>"), report);
        assertTrue(report.contains("<xtr:artefact type=\"java:method\" uri=\"demo/Shop.html#6\">"), report);
        assertTrue(report.contains("<xtr:id>demo.Shop#buy</xtr:id>"), report);
        assertTrue(report.contains("<xtr:trace-to class=\"usecase\">UC-2</xtr:trace-to>"), report);
        // Without -proc:only the source is compiled as well.
        assertTrue(Files.exists(out.resolve("demo/Shop.class")));
    }

    @Test
    void noAnnotatedDeclarationsWritesNoReport(@TempDir Path dir) throws Exception
    {
        Path plain = write(dir, "demo/Plain.java", "package demo;\npublic class Plain {}\n");
        Path out = dir.resolve("classes");
        // Exit code 0 shows that the run succeeds even though the factory finds nothing to report.
        assertEquals(0, apt(out, plain));
        assertFalse(Files.exists(out.resolve("trace-report.xml")));
    }
}
