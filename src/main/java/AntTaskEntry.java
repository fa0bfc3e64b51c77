/*
 * Holds one project's settings in public fields and moves them to and from an XML element. The
 * read method fills the fields from an element's attributes and child elements. The write method
 * appends the matching children to an element. Read throws PacketException when the Target child
 * is missing. Write always emits Target, CompilerOptions, Ant, CompilationMappings, VersionControl
 * and FileEncoding, so its output satisfies that requirement when read back. The clone method
 * gives a copy that shares most field objects, so changing an array element or a ResourcePath in
 * place shows in both entries.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Project settings: directories, run target, compiler options, compilation
 * mappings, Ant, version control and file encodings, read from and written to XML.
 */
public class AntTaskEntry {

    /** Default excluded directories and generated JSP sources. */
    public final static String[] defaultExcludes = new String[]{"CVS", "SCCS" ,
        "*$jsp.java"
        , "*_jsp.java"
    };

    /**
     * Names of class files, relative to the current working directory
     */
    public
    ResourcePath[] projectDirectories = new ResourcePath[0];

    /**
     * Names of Java source files, relative to the current working directory
     */
    public
    ResourcePath[] sourceDirectories = new ResourcePath[0];

    /**
     * Names of library class files, relative to the current working directory
     */
    public
    ResourcePath[] libraryClassDirectories = new ResourcePath[0];

    /**
     * Path where the webapps files live
     */
    public
    ResourcePath webApplicationRoot = null;

    /**
     * The run target.
     */
    public
    ResourcePath target = new ResourcePath();

    /**
     * 1 for an applet target, 0 otherwise.
     */
    public
    int appletTarget;

    /**
     * The working dir for the command line when you launch the application.
     * May be null.
     */
    public
    ResourcePath workingDirectory = null;

    /**
     * Arguments to the command line
     * The string can contain white space.
     */
    public
    String commandLine = "";

    /* Compiler options */
    public
    boolean generateDebugInfo = true;
    public
    boolean showCompilerWarnings = false;
    public
    boolean showDeprecationWarnings = false;
    public
    JavaSourceLevel languageVersion = JavaSourceLevel.JAVA_1_1;
    /**
     * Text of an integer, or empty. Read stores the decimal form of the parsed number. An
     * attribute that is present but empty sets it to the empty string, and write always emits it.
     */
    public
    String maximumHeapSize = "128";
    /**
     * Read replaces this with the otherOptions attribute of CompilerOptions, which is empty when
     * that attribute is absent.
     */
    public
    String otherOptions = "";

    /** Patterns excluded from the build. */
    public String[] buildExclusionPatterns = new String[]{"CVS", "SCCS"};

    /** Generated class level. */
    public String targetVM = "1.3";
    /* Compilation mappings */
    public ArrayList compilationMappings = new ArrayList();

    /**
     * An empty string means unset. Write omits the attribute and read then keeps the current
     * value. A non-empty value read from XML is the decimal text of the parsed integer.
     */
    public String vmMinimumMem = "";
    public String vmMaximumMem = "";
    public String vmOptions = "";

    /** VM type: 0 default, 1 classic, 2 hotspot, 3 server. */
    public int java2RuntimeVmType = 0;
    /** VM type used for debugging; default on Mac OS X, classic elsewhere. */
    public int java2DebugVmType = "Mac OS X".equals(System.getProperty("os.name"))?
        0 : 1;

    /* Ant Build */
    public BuildSettings ant = new BuildSettings();

    /**
     * The empty string and -1 mean unset, and write leaves the matching Target attributes out.
     * Read changes browserDelay only when the attribute parses as an integer.
     */
    public String browserUrl="";
    public int browserDelay=-1;

    /** The server a web application runs in: TOMCAT for the web application templates. */
    public static final int TOMCAT = 1;
    public int serverType;

    /**
     * Only the detail that matches the chosen system is written and read: repository for CVS,
     * server for PERFORCE, repositoryDirectory for BITKEEPER. The other two keep whatever they
     * held.
     */
    public VcsType versionControlSystem = VcsType.NONE;
    public String repository = "";
    public String server = "";
    public ResourcePath repositoryDirectory = new ResourcePath();

    /** Encoding of source files. */
    public String fileEncoding = defaultEncoding();

    /** Output encoding of resources. */
    public String outputEncoding = defaultEncoding();

    /**
     * Destination directory for classes compiled with compiler.
     */
    public ResourcePath  javacDestinationDirectory = null;

    /**
     * Read replaces this with the element's version attribute, or with "CG5" when the attribute is
     * absent. Write emits it unchanged.
     */
    public String version = "Sapphire.1";

    /** Creates a copy; the mapping list and the Ant settings are cloned, the rest is shared. */
    public Object clone() {
        // The directory arrays, ResourcePath objects and strings are shared with the copy, not
        // duplicated. Only the mapping list and the Ant settings get their own objects, and
        // serverType is not copied at all.
        AntTaskEntry e = new AntTaskEntry();

        e.projectDirectories = projectDirectories;
        e.sourceDirectories = sourceDirectories;
        e.webApplicationRoot = webApplicationRoot;
        e.libraryClassDirectories = libraryClassDirectories;
        e.target = target;
        e.workingDirectory = workingDirectory;
        e.commandLine = commandLine;
        e.generateDebugInfo = generateDebugInfo;
        e.showCompilerWarnings = showCompilerWarnings;
        e.showDeprecationWarnings = showDeprecationWarnings;
        e.languageVersion = languageVersion;
        e.maximumHeapSize = maximumHeapSize;
        e.otherOptions = otherOptions;
        e.otherOptions = otherOptions;
        e.targetVM = targetVM;
        // ArrayList.clone copies only the list, so adding or removing mappings is independent, but
        // both lists hold the same PathMapping objects.
        e.compilationMappings = (ArrayList) compilationMappings.clone();
        e.appletTarget = appletTarget;
        e.vmMinimumMem = vmMinimumMem;
        e.vmMaximumMem = vmMaximumMem;
        e.vmOptions = vmOptions;
        e.buildExclusionPatterns = buildExclusionPatterns;
        e.java2RuntimeVmType = java2RuntimeVmType;
        e.java2DebugVmType = java2DebugVmType;
        e.ant = (BuildSettings) ant.clone();
        e.browserUrl = browserUrl;
        e.browserDelay = browserDelay;
        e.versionControlSystem = versionControlSystem;
        e.repository = repository;
        e.server = server;
        e.repositoryDirectory = repositoryDirectory;
        e.fileEncoding = fileEncoding;
        e.outputEncoding = outputEncoding;
        e.javacDestinationDirectory = javacDestinationDirectory;
        e.version = version;

        return e;
    }

    // Parsing

    private ResourcePath[] readDirectories(Element parent) throws PacketException {
        // Builds one ResourcePath per Directory child, in document order. A parent with no
        // Directory children gives an empty array, not null.
        NodeList directories = XmlUtils.getChildElements(parent, "Directory");
        ResourcePath[] ldes = new ResourcePath[directories.getLength()];
        for (int i = 0; i < ldes.length; i++) {
            ldes[i] = new ResourcePath();
            ldes[i].readXml((Element) directories.item(i));
        }
        return ldes;
    }

    /**
     * Counterpart of readDirectories. It creates each Directory element from the parent's owner
     * document and appends them in array order, so a round trip keeps the order.
     */
    private void writeDirectories(Element parent, ResourcePath[] ldes) {
        Document document = parent.getOwnerDocument();
        for (int i = 0; i < ldes.length; i++) {
            Element el = document.createElement("Directory");
            ldes[i].writeXml(el);
            parent.appendChild(el);
        }
    }

    /**
     * Fills this entry from a project element. Absent optional parts keep the current field
     * values. A missing Target element, an unknown VM type name or an unknown version control
     * label throws PacketException, and fields assigned before that point keep their new values.
     */
    public void read(Element clas) throws PacketException {
        // getAttributeNode tells an absent attribute from an empty one. An empty version attribute
        // yields an empty version, not the fallback.
        if (clas.getAttributeNode("version") == null) {
            version = "CG5";
        } else {
            version = clas.getAttribute("version");
        }

        // Sources
        NodeList sourceDirectories = XmlUtils.getChildElements(clas, "SourceDirectories");
        // Only the first SourceDirectories child is used. Without one, the current array stays.
        if (sourceDirectories.getLength() != 0) {
            this.sourceDirectories = readDirectories((Element) sourceDirectories.item(0));
        }

        NodeList projectDirectories = XmlUtils.getChildElements(clas, "ProjectDirectories");
        if (projectDirectories.getLength() != 0) {
            this.projectDirectories = readDirectories((Element) projectDirectories.item(0));
        } else {
            // This copy is taken before library sources are merged below, so default project
            // directories hold only the plain source directories. Moving this step after the merge
            // would change that.
            this.projectDirectories = (ResourcePath[]) this.sourceDirectories.clone();
        }

        // library sources are merged into the source directories
        NodeList libDirectories = XmlUtils.getChildElements(clas, "LibrarySourceDirectories");
        if (libDirectories.getLength() != 0) {
            ResourcePath[] ldes = readDirectories((Element) libDirectories.item(0));
            // Library directories are appended after the source directories. For example, 2 source
            // and 1 library directory give an array of 3, with the library entry at index 2.
            ResourcePath[] n = new ResourcePath[this.sourceDirectories.length + ldes.length];
            System.arraycopy(this.sourceDirectories, 0, n, 0, this.sourceDirectories.length);
            System.arraycopy(ldes, 0, n, this.sourceDirectories.length, ldes.length);
            this.sourceDirectories = n;
        }

        NodeList classDirectories = XmlUtils.getChildElements(clas, "LibraryClassDirectories");
        if (classDirectories.getLength() != 0) {
            this.libraryClassDirectories = readDirectories((Element) classDirectories.item(0));
        }


        // Both directories are optional. When the element is absent, the field keeps its current
        // value, which is null on a fresh entry.
        NodeList webAppRoot = XmlUtils.getChildElements(clas, "WebApplicationRootDirectory");
        if (webAppRoot.getLength() != 0) {
            webApplicationRoot = new ResourcePath();
            webApplicationRoot.readXml((Element) webAppRoot.item(0));
        }
        NodeList runDirectory = XmlUtils.getChildElements(clas, "WorkingDirectory");
        if (runDirectory.getLength() != 0) {
            workingDirectory = new ResourcePath();
            workingDirectory.readXml((Element) runDirectory.item(0));
        }

        // The target is required. Throwing here leaves the version and directory fields already
        // replaced by the values read above.
        NodeList ntarget = XmlUtils.getChildElements(clas, "Target");
        if (ntarget.getLength() == 0)
            throw new PacketException();

        Element etarget = (Element) ntarget.item(0);
        // The existing target object is filled in place, so an entry cloned earlier, which shares
        // this object, sees the new values too.
        target.readXml(etarget);

        // File encodings
         NodeList browserSettings = XmlUtils.getChildElements(clas, "FileEncoding");
        // Each encoding is taken only when Charset.forName accepts its name. An illegal or
        // unsupported name leaves the current encoding unchanged.
        if (browserSettings.getLength()!=0) {
            String encoding = ((Element)browserSettings.item(0)).getAttribute("encoding");
            try {
                if (Charset.forName(encoding) != null) {
                    this.fileEncoding = encoding;
                }
            } catch (IllegalCharsetNameException | UnsupportedCharsetException e) {/*no change*/ }

            encoding = ((Element)browserSettings.item(0)).getAttribute("outputEncoding");
            try {
                if (Charset.forName(encoding) != null) {
                    this.outputEncoding = encoding;
                }
            } catch (IllegalCharsetNameException | UnsupportedCharsetException e) {/*no change*/ }
        }

        //Browser settings
        try {
            // The empty check skips parsing when the attribute is absent, since DOM getAttribute
            // then returns an empty string. A value that does not parse leaves browserDelay
            // unchanged.
            if (!"".equals(etarget.getAttribute("browserDelay"))) {
                browserDelay = XmlUtils.parseRequiredInt(etarget.getAttribute("browserDelay"));
            }
        } catch (NumberParseException xex) {/*no change*/ }
        if (!"".equals(etarget.getAttribute("browserUrl")))
            browserUrl = etarget.getAttribute("browserUrl");

        //VM options
        try {
            if (!"".equals(etarget.getAttribute("vmMinimumMem")))
                vmMinimumMem = Integer.toString(XmlUtils.parseRequiredInt(etarget.getAttribute("vmMinimumMem")));
        } catch (NumberParseException xex) {/*no change*/ }
        try {
            if (!"".equals(etarget.getAttribute("vmMaximumMem")))
                vmMaximumMem = Integer.toString(XmlUtils.parseRequiredInt(etarget.getAttribute("vmMaximumMem")));
        } catch (NumberParseException xex) {/*no change*/ };
        // Unlike the fields above, vmOptions and commandLine are always overwritten, and they
        // become empty when the Target has no such attribute.
        vmOptions = etarget.getAttribute("vmOptions");


        // An unknown type name throws PacketException here and ends read, after the directory,
        // target and VM memory fields are already set.
        java2RuntimeVmType = parseVmType(etarget.getAttribute("java2RuntimeVmType"));
        java2DebugVmType = parseVmType(etarget.getAttribute("java2DebugVmType"));

        commandLine = etarget.getAttribute("commandLine");
        // The comparison ignores case, so "Applet" also selects an applet target. Other values do
        // not reset appletTarget to 0; they leave its current value.
        String target = etarget.getAttribute("targetType").toUpperCase(Locale.US);
        if (target.equals("APPLET")) {
            appletTarget = 1;
        }
        NodeList coptions = XmlUtils.getChildElements(clas, "CompilerOptions");
        if (coptions.getLength() != 0) {
            Element ecoptions = (Element) coptions.item(0);
            // compiler settings
            if(isSupportedTargetVm(ecoptions.getAttribute("targetVM"))){
                targetVM = ecoptions.getAttribute("targetVM");
            }else{
                targetVM = "1.3";
            }
            if (!("".equals(ecoptions.getAttribute("generateDebugInfo"))))
                generateDebugInfo = XmlUtils.parseBooleanAttr(ecoptions.getAttribute("generateDebugInfo"));
            if (!"".equals(ecoptions.getAttribute("showCompilerWarnings")))
                showCompilerWarnings = XmlUtils.parseBooleanAttr(ecoptions.getAttribute("showCompilerWarnings"));
            if (!"".equals(ecoptions.getAttribute("showDeprecationWarnings")))
                showDeprecationWarnings = XmlUtils.parseBooleanAttr(ecoptions.getAttribute("showDeprecationWarnings"));
            // gj takes precedence over jdk14Assertions. A non-empty languageVersion attribute then
            // overrides both. For example, gj="true" with languageVersion absent gives JAVA_1_5,
            // while any unrecognised languageVersion label gives JAVA_1_1.
            if (!("".equals(ecoptions.getAttribute("gj")))
                && XmlUtils.parseBooleanAttr(ecoptions.getAttribute("gj"))) {
                languageVersion = JavaSourceLevel.JAVA_1_5;
            } else
            if (!("".equals(ecoptions.getAttribute("jdk14Assertions")))
                && XmlUtils.parseBooleanAttr(ecoptions.getAttribute("jdk14Assertions"))) {
                languageVersion = JavaSourceLevel.JAVA_1_4;
            } // else default
            try {
                if (!"".equals(ecoptions.getAttribute("languageVersion")))
                {
                    try {
                        languageVersion = JavaSourceLevel.fromLabel(ecoptions.getAttribute("languageVersion"));
                    } catch (IllegalArgumentException ex) {
                        languageVersion = JavaSourceLevel.JAVA_1_1;
                    }
                }
            }
            catch(java.lang.IllegalArgumentException x){}
            try {

                // An absent attribute keeps the current size, an empty one clears it, and a value
                // that does not parse keeps the current size.
                if (ecoptions.getAttributeNode("maximumHeapSize") != null) {
                    if (!"".equals(ecoptions.getAttribute("maximumHeapSize"))) {
                        maximumHeapSize =
                            Integer.toString(XmlUtils.parseRequiredInt(ecoptions.getAttribute("maximumHeapSize")));
                    } else {
                        maximumHeapSize = "";
                    }
                }
            } catch (NumberParseException xex) {
                /*no change*/
            }
            otherOptions = ecoptions.getAttribute("otherOptions");
            // end  compiler settings

            NodeList javacDestinationDirectory = XmlUtils.getChildElements(ecoptions, "JavacDestinationDirectory");

            // Set only when the child exists inside CompilerOptions, so an earlier value survives
            // otherwise.
            if (javacDestinationDirectory.getLength() != 0) {
                this.javacDestinationDirectory = new ResourcePath();
                this.javacDestinationDirectory.readXml((Element) javacDestinationDirectory.item(0));
            }

        }

        //old destination directory option
        NodeList destinationDirectory = XmlUtils.getChildElements(clas, "DestinationDirectory");
        // This older form is turned into a COMPILATION mapping with an empty pattern. It is
        // appended to the current list, which read never clears, so reading into the same entry
        // twice accumulates mappings.
        if (destinationDirectory.getLength() != 0) {
            ResourcePath lde = new ResourcePath();
            lde.readXml((Element) destinationDirectory.item(0));
            PathMapping lcv = new PathMapping(MappingType.COMPILATION,null,"",lde);
            compilationMappings.add(lcv);
        }
        NodeList resFilPat = XmlUtils.getChildElements(clas, "ResourceFilePattern");
        // Each pattern is the value of the element's first child node, which is expected to be its
        // text.
        String[] resFilPats = new String[resFilPat.getLength()];
        for (int i = 0; i < resFilPats.length; i++) {
            resFilPats[i] = resFilPat.item(i).getFirstChild().getNodeValue();
        }
        // All patterns become one COPY mapping, joined with ";" and aimed at the destination of
        // the first mapping in the list. For example, "*.gif" and "*.png" give "*.gif;*.png". With
        // no mapping in the list, the patterns are dropped.
        if (resFilPats.length > 0 && compilationMappings.size() > 0) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < resFilPats.length - 1; i++) {
                sb.append(resFilPats[i]);
                sb.append(";");
            }
            sb.append(resFilPats[resFilPats.length - 1]);
            PathMapping lcv = new PathMapping(MappingType.COPY,null,sb.toString(),((PathMapping)compilationMappings.get(0)).getDestination());
            compilationMappings.add(lcv);
        }
        //new mapping options
        NodeList compMap= XmlUtils.getChildElements(clas, "CompilationMappings");
        // A CompilationMappings element, even an empty one, suppresses the default mapping. The
        // default is added only when no mapping was found at all.
        if (compMap.getLength() > 0) {
            compMap = XmlUtils.getChildElements((Element)compMap.item(0),"CompilationMapping");
            for (int i = 0 ; i < compMap.getLength(); i++) {
                PathMapping lcv = new PathMapping();
                lcv.loadFromXml((Element)compMap.item(i));
                compilationMappings.add(lcv);
            }
        } else
        // add default mapping if none is found
        if (compilationMappings.size() == 0) {
            PathMapping lcv = new PathMapping();
            compilationMappings.add(lcv);
        }
        // filepatterns to be excluded from build
        NodeList indexes = XmlUtils.getChildElements(clas, "BuildExclusionPattern");

        // The array is always replaced. When there are no BuildExclusionPattern elements it
        // becomes empty, not the initial CVS and SCCS entries.
        buildExclusionPatterns = new String[indexes.getLength()];
        for (int i = 0; i < buildExclusionPatterns.length; i++) {
            buildExclusionPatterns[i] = indexes.item(i).getFirstChild().getNodeValue();
        }
        // A fresh BuildSettings is created before reading, so a missing Ant element resets the Ant
        // settings to their defaults rather than keeping the old ones.
        ant = new BuildSettings();
        NodeList ciel = XmlUtils.getChildElements(clas, "Ant");
        if (ciel.getLength() != 0)
            ant.readFrom((Element) ciel.item(0));

        NodeList vcNodes = XmlUtils.getChildElements(clas, "VersionControl");
        if (vcNodes.getLength() != 0) {
            Element vcEl = (Element) vcNodes.item(0);
            try {
                // Only the attribute or child for the selected system is read; the others keep
                // their values. An unknown label becomes a PacketException.
                versionControlSystem = VcsType.fromLabel(vcEl.getAttribute("system"));
                if (versionControlSystem != VcsType.NONE) {
                    if (versionControlSystem == VcsType.CVS) {
                        repository = vcEl.getAttribute("repository");
                    } else if (versionControlSystem == VcsType.PERFORCE) {
                        server = vcEl.getAttribute("server");
                    } else if (versionControlSystem == VcsType.BITKEEPER) {
                        NodeList bkTags = XmlUtils.getChildElements(vcEl, "Repository");
                        if (bkTags.getLength() != 0) {
                            repositoryDirectory = new ResourcePath();
                            repositoryDirectory.readXml((Element) bkTags.item(0));
                        }
                    }

                }
            }
            catch(java.lang.IllegalArgumentException x)
            {
                // An IllegalArgumentException from this block, such as one for an unknown system
                // label, is reported as PacketException.
                throw new PacketException();
            }
        }





    } // end of read

    /**
     * Exact string match. For example, "1.5" and " 1.4" are not supported and lead read to fall
     * back to "1.3".
     */
    private boolean isSupportedTargetVm(String vm){
        if(vm==null || "".equals(vm)){
            return false;
        }
        return (vm.equals("1.1") || vm.equals("1.2") || vm.equals("1.3")
            || vm.equals("1.4"));
    }

    /**
     * Inverse of vmTypeName. Upper-casing with Locale.US keeps the match independent of the
     * default locale, so "Hotspot" gives 2. An empty name gives 0, and any other name throws
     * PacketException.
     */
    private int parseVmType(String s) throws PacketException{
        // for convenience, upper case everything
        s=s.toUpperCase(Locale.US);
        if ("".equals(s)) {
            return 0;
        } else if (s.equals("CLASSIC")) {
            return 1;
        } else if (s.equals("HOTSPOT")) {
            return 2;
        } else if (s.equals("SERVER")) {
            return 3;
        } else
            throw new PacketException();
    }

    /**
     * 0 and values outside 1 to 3 map to an empty name. Write calls this only for non-zero types.
     */
    private String vmTypeName(int type){
        switch (type) {
            case 1:
                return "classic";
            case 2:
                return "hotspot";
            case 3:
                return "server";
            default:
                return "";
        }
    }

    /**
     * Appends children to the element without removing existing ones, so it expects an empty
     * element. Library source directories were merged into sourceDirectories on read, so they come
     * back inside SourceDirectories and no LibrarySourceDirectories element is written.
     */
    public void write(Element clas) {
        Document d = clas.getOwnerDocument();


        clas.setAttribute("version", version);
        //
        Element element = d.createElement("SourceDirectories");
        writeDirectories(element, sourceDirectories);
        clas.appendChild(element);
        //
        element = d.createElement("ProjectDirectories");
        writeDirectories(element, projectDirectories);
        clas.appendChild(element);
        //
        element = d.createElement("LibraryClassDirectories");
        writeDirectories(element, libraryClassDirectories);
        clas.appendChild(element);
        //
        if (workingDirectory != null) {
            element = d.createElement("WorkingDirectory");
            workingDirectory.writeXml(element);
            clas.appendChild(element);
        }
        //
        if (webApplicationRoot != null) {
            element = d.createElement("WebApplicationRootDirectory");
            webApplicationRoot.writeXml(element);
            clas.appendChild(element);
        }
        // Target
        element = d.createElement("Target");
        target.writeXml(element);
        // Optional Target attributes are written only when they differ from the unset value, and
        // read then keeps its defaults for the missing ones.
        if (!"".equals(commandLine))
            element.setAttribute("commandLine", commandLine);
        if (java2RuntimeVmType != 0) {
            element.setAttribute("java2RuntimeVmType", vmTypeName(java2RuntimeVmType));

        }
        if (java2DebugVmType != 0) {
            element.setAttribute("java2DebugVmType", vmTypeName(java2DebugVmType));

        }
        if (java2DebugVmType != 0) {
            element.setAttribute("java2DebugVmType", vmTypeName(java2DebugVmType));

        }
        if (!"".equals(vmMinimumMem))
            element.setAttribute("vmMinimumMem", vmMinimumMem);
        if (!"".equals(vmMaximumMem))
            element.setAttribute("vmMaximumMem", vmMaximumMem);
        if (!"".equals(vmOptions))
            element.setAttribute("vmOptions", vmOptions);
        if (browserDelay != -1)
            element.setAttribute("browserDelay", String.valueOf(browserDelay));
        if (!"".equals(browserUrl))
            element.setAttribute("browserUrl", String.valueOf(browserUrl));

        // Only applet targets get a targetType. Read treats a missing attribute as a non-applet
        // target.
        if (this.appletTarget == 1) {
            element.setAttribute("targetType", "applet");
        }
        clas.appendChild(element);

        element = d.createElement("CompilerOptions");
        // Every compiler option is written, including languageVersion. Reading this output
        // therefore takes the language level from that label, not from the gj or jdk14Assertions
        // path.
        element.setAttribute("targetVM", targetVM);
        element.setAttribute("generateDebugInfo", String.valueOf(generateDebugInfo));

        element.setAttribute("showCompilerWarnings", String.valueOf(showCompilerWarnings));

        element.setAttribute("showDeprecationWarnings", String.valueOf(showDeprecationWarnings));

        element.setAttribute("languageVersion", languageVersion.getLabel());
        element.setAttribute("maximumHeapSize", maximumHeapSize);

        element.setAttribute("otherOptions", otherOptions);

        if (javacDestinationDirectory != null) {
            Element cl = d.createElement("JavacDestinationDirectory");
            javacDestinationDirectory.writeXml(cl);
            element.appendChild(cl);
        }

        clas.appendChild(element);


        // Each pattern becomes a text node, which read takes back as the element's first child.
        for (int i = 0; i < buildExclusionPatterns.length; i++) {
            element = d.createElement("BuildExclusionPattern");
            element.appendChild(d.createTextNode(buildExclusionPatterns[i]));
            clas.appendChild(element);
        }


        element = d.createElement("Ant");
        ant.writeTo(element);
        clas.appendChild(element);

        // Mappings are written only in the newer form, so reading the output uses the
        // CompilationMappings path and never adds a default mapping.
        element = d.createElement("CompilationMappings");
        clas.appendChild(element);
        for (Iterator it = compilationMappings.iterator(); it.hasNext();) {
            PathMapping mp = (PathMapping)it.next();
            Element el = d.createElement("CompilationMapping");
            mp.saveToXml(el);
            element.appendChild(el);
        }

        element = d.createElement("VersionControl");
        clas.appendChild(element);
        element.setAttribute("system", versionControlSystem.toString());

        if (versionControlSystem != VcsType.NONE) {
            if (versionControlSystem == VcsType.CVS) {
                element.setAttribute("repository", repository);
            } else if (versionControlSystem == VcsType.PERFORCE) {
                element.setAttribute("server", server);
            } else if (versionControlSystem == VcsType.BITKEEPER) {
                Element rdElement = d.createElement("Repository");
                element.appendChild(rdElement);
                repositoryDirectory.writeXml(rdElement);
            }
        }

        // Both encodings are always written. Read accepts them only if the charset is still known.
        element = d.createElement("FileEncoding");
        element.setAttribute("encoding", fileEncoding);
        element.setAttribute("outputEncoding", outputEncoding);
        clas.appendChild(element);
    }

    /**
     * An InputStreamReader built without a charset reports the platform default. Its name, which
     * may be a historical alias, is turned into the canonical form.
     */
    public static String defaultEncoding() {
        return canonicalCharset(new InputStreamReader(new ByteArrayInputStream(new byte[0])).getEncoding());
    }

    /**
     * Returns the canonical charset name, for example "UTF-8" for "utf8". An illegal or
     * unsupported name is returned unchanged.
     */
    public static String canonicalCharset(String cs) {
        try {
            return Charset.forName(cs).name();
        }
        catch(IllegalCharsetNameException e) {
            return cs;
        } catch (UnsupportedCharsetException e) {
            return cs;
        }
    }
}
