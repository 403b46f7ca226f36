package com.lanbelor.fhir.mapping;

import ca.uhn.fhir.context.FhirContext;

import com.lanbelor.generalpurpose.utils.hl7.PatIdImpl;
import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.ws.common.II;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.hl7.fhir.instance.model.api.IBaseBundle;
import org.hl7.fhir.instance.model.api.IBaseResource;
import org.hl7.fhir.r4.model.Bundle;
import org.hl7.fhir.r4.model.IdType;
import org.hl7.fhir.r4.model.Resource;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Utility methods collection used across functionality
 *
 */
public class FhirUtils {


    /**
     * Looks up for an {@link II} associated with a one of the domains provided, and generates an identifier to be used by resources
     *
     * @param ids           - a collection of {@link II} representing different ids associated with the resources
     * @param sourceDomains = list of domains used to search for Id
     *
     * @return an Id suitable to be used by FHIR resources to describe themselves
     */
    public static String extractResourceId(List<II> ids, List<String> sourceDomains) {
        // Scans in list order and returns the first usable id; null when no entry has a root and
        // extension with its root in sourceDomains. ids and sourceDomains must not be null.
        String ret = null;
        for (II id : ids) {
            if (id != null && id.getRoot() != null && id.getExtension() != null && sourceDomains.contains(id.getRoot())) {
                ret = encodeResourceId(id);
                break;
            }
        }
        return ret;
    }

    /**
     * Looks up for an {@link II} associated with the domain provided, and generates an identifier to be used by resources
     *
     * @param ids          - a collection of {@link II} representing different ids associated with the resources
     * @param sourceDomain = a domain used to search for Id
     *
     * @return an Id suitable to be used by FHIR resources to describe themselves
     */
    public static String extractResourceId(List<II> ids, String sourceDomain) {
        // Same first-match rule as the list overload, but for one domain; sourceDomain must not be
        // null.
        String ret = null;
        for (II id : ids) {
            if (id != null && id.getRoot() != null && id.getExtension() != null && sourceDomain.equals(id.getRoot())) {
                ret = encodeResourceId(id);
                break;
            }
        }
        return ret;
    }


    public static String encodeResourceId(II id) {
        String ret = null;
        if (id != null) {
            // Joins as extension&root, so extension "123" and root "1.2.3" become "123&1.2.3". The
            // text is then base64 encoded with the URL-safe alphabet and no line breaks.
            String plainResourceId = id.getExtension() + "&" + id.getRoot();
            // this method uses base64 url-safe encoding.
            ret = StringUtils.newStringUsAscii(Base64.encodeBase64(plainResourceId.getBytes(), false, true));
        }
        return ret;
    }

    public static II parseResourceId(String id) {
        II ret = null;
        if (id != null) {
            // IdType keeps only the id part, so "Patient/abc" and "abc" decode the same.
            IdType idtype = new IdType(id);
            String s = new String(Base64.decodeBase64(idtype.getIdPart()));
            // A decoded value without "&" gives null rather than a half-filled II.
            if (s.contains("&")) {
                ret = new II();
                // Splits at the first "&": everything before it is the extension, everything after
                // it, including any later "&", is the root.
                ret.setExtension(s.substring(0, s.indexOf("&")));
                ret.setRoot(s.substring(s.indexOf("&") + 1, s.length()));
            }
        }
        return ret;
    }
    public static String extractIdFromResource(IBaseResource r) {
        return r.getIdElement().getIdPart();
    }
    /**
     * Generates a resource Id based on a patient identifier string
     *
     * @param id - Id string in a #CX?# format
     *
     * @return generated resource ID
     * @throws Exception thrown if a ID format is incorrect
     */
    public static String encodeCxPatientId(String id) throws Exception {
        PatIdImpl patId = new PatIdImpl(id);
        II ii = new II();
        ii.setExtension(patId.getExtension());
        ii.setRoot(patId.getRoot());
        return FhirUtils.encodeResourceId(ii);
    }


    /**
     * Base64 encode a specified ID.
     *
     * @param s - a string representing Id to be encoded
     *
     * @return - the encoded result
     */
    public static String base64EncodeId(String s) {
        // Uses the URL-safe alphabet, so the result can sit in a URL path segment.
        return Base64.encodeBase64URLSafeString(s.getBytes());
    }


    /**
     * Generates an identifier using standard Java UUID generation function
     *
     * @return an Id that represents a random UUID
     */
    public static String uuid() {
        return base64EncodeId(UUID.randomUUID().toString());
    }

    public static List<IBaseResource> extractResourcesFromBundleList(List<IBaseBundle> iBaseBundleList) {
        List<IBaseResource> resourceList = new ArrayList<>();
        // Resources are appended bundle by bundle in input order. Each bundle must be R4 or R5,
        // because any other type yields null from extractResourcesFromBundle.
        iBaseBundleList.stream().forEach(b-> extractResourcesFromBundle(b).stream().forEach(x-> resourceList.add(x)));
        return resourceList;
    }

    public static List<IBaseResource> extractResourcesFromBundle(IBaseBundle iBaseBundle) {
        // Stays null for bundles that are neither R4 nor R5. An entry without a resource adds a
        // null element.
        List<IBaseResource> resourceList = null;
        if (iBaseBundle instanceof Bundle){
            Bundle bundle = (Bundle) iBaseBundle;
            resourceList = Stream.of(bundle)
                    .flatMap(b -> b.getEntry().stream())
                    .map(Bundle.BundleEntryComponent::getResource)
                    .collect(Collectors.toList());
        }
        else if (iBaseBundle instanceof org.hl7.fhir.r5.model.Bundle){
            org.hl7.fhir.r5.model.Bundle bundle = (org.hl7.fhir.r5.model.Bundle) iBaseBundle;
            resourceList = Stream.of(bundle)
                    .flatMap(b -> b.getEntry().stream())
                    .map(org.hl7.fhir.r5.model.Bundle.BundleEntryComponent::getResource)
                    .collect(Collectors.toList());
        }
         return resourceList;
    }

    public static void main(String[] args) {
        II id = IdentifierCreator.createIdentifier("1.3.6.1.4.1.21367.13.20.1000", "123");
        System.out.println(encodeResourceId(id));
    }

    public static Document toDocument(Resource resource) {
        Document ret = null;
        // Round-trips through R4 XML text. The DOM parser is namespace aware so the FHIR elements
        // keep their namespace.
        String txt = FhirContext.forR4().newXmlParser().setPrettyPrint(true).encodeResourceToString(resource);
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            ret = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(txt.getBytes(StandardCharsets.UTF_8)));
        } catch (SAXException | IOException | ParserConfigurationException e) {
            throw new RuntimeException("An errror happened when parsing the bundle", e);
        }
        return ret;
    }

}
