/*
 * Builds an epublib Book from an EPUB whose entries already sit unpacked in the app's EPUB cache
 * directory. readBookWithEncoding lists the archive's entries with zip4j, reads each matching
 * cached file into a Resources set, finds the package document through META-INF/container.xml and
 * lets PackageDocumentReader fill the book. It then picks a table of contents named nav, toc or
 * ncx, prefixes the other hrefs relative to that file's folder, sets the NCX resource and runs the
 * book processor. Most parse failures are swallowed, so a book can come back partly filled.
 */
package nl.siegmann.epublib.epub;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.Resources;
import nl.siegmann.epublib.service.MediatypeService;
import nl.siegmann.epublib.util.ResourceUtil;
import nl.siegmann.epublib.util.StringUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import tw.mivetra.easyreader.dao.FileObj;
import tw.mivetra.easyreader.util.EPubUtils;
import tw.mivetra.easyreader.util.IOUtils;

public class MyEpubReader extends EpubReader {
    /**
     * Set only by the constructor to epublib's identity processor; processBook applies it as the
     * last step of reading.
     */
    private final BookProcessor processor;

    public MyEpubReader() {
        this.processor = BookProcessor.IDENTITY_BOOKPROCESSOR;
    }

    /**
     * Returns the first resource whose id equals fileName, or, with partialMatch, one whose id
     * starts with it. Returns null when nothing matches. With several matches, iteration order
     * decides which one wins.
     */
    private Resource findResource(Resources resources, String fileName, boolean partialMatch) {
        Iterator iterator = resources.getAll().iterator();

        Resource resource;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            resource = (Resource)iterator.next();
        } while(!resource.getId().equals(fileName) && (!partialMatch || !resource.getId().startsWith(fileName)));

        return resource;
    }

    private String getRootFilePath(Resources resources) {
        Resource containerResourse = resources.getByHref("META-INF/container.xml");
        String opfResourcePath = "OEBPS/content.opf";
        // Without container.xml the package document is assumed to be at the conventional OEBPS
        // path.
        if (containerResourse == null) {
            return opfResourcePath;
        } else {
            try {
                Document containerDocument = ResourceUtil.getAsDocument(containerResourse);
                Element container = containerDocument.getDocumentElement();
                Element rootfiles = (Element)container.getElementsByTagName("rootfiles").item(0);
                Element rootfile = (Element)rootfiles.getElementsByTagName("rootfile").item(0);
                // A missing rootfiles or rootfile element makes item(0) return null and the next
                // call throw; the catch then leaves the default path in place.
                opfResourcePath = rootfile.getAttribute("full-path");
            } catch (Exception e) {
            }

            // getAttribute yields an empty string when full-path is absent, so a blank value also
            // falls back to the default.
            if (StringUtil.isBlank(opfResourcePath)) {
                opfResourcePath = "OEBPS/content.opf";
            }

            return opfResourcePath;
        }
    }

    /**
     * Exceptions from PackageDocumentReader.read are swallowed, so the book may be only partly
     * filled. The returned resource is null when path is not among the resources.
     */
    private Resource loadResource(String path, Book book, Resources resources) {
        Resource resource = resources.getByHref(path);

        try {
            PackageDocumentReader.read(resource, this, book, resources);
        } catch (Exception e) {
        }

        return resource;
    }

    private Resources extractResources(Context context, String filename, String cacheDirName) throws IOException {
        Resources resources = new Resources();
        String path = EPubUtils.getEpubCacheDirectory(context);
        // Without a cache directory nothing can be read; readBookWithEncoding then returns an
        // empty Book.
        if (path == null) {
            return null;
        } else {
            File file = new File(filename);
            FileObj fileObj = new FileObj(context, file);
            // On Android 10 and later, files outside internal storage are read from a local copy
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !fileObj.isInternal()) {
                File file2 = new File(path, file.getName() + ".bak");
                // An existing .bak copy is reused as is, so the copy is made once per file name.
                if (!file2.exists()) {
                    fileObj.copyTo(file2);
                }

                filename = file2.getAbsolutePath();
            }

            // Built from the original file name even when the .bak copy is opened, so entries are
            // always looked up under the cache path plus the book's name.
            File fileEpub = new File(path, file.getName());

            try {
                // The archive only supplies entry names; content is read from the cache folder,
                // and a missing extracted file raises FileNotFoundException, which propagates to
                // the caller.
                ZipFile zip = new ZipFile(filename);
                Iterator iterator = zip.getFileHeaders().iterator();

                while(iterator.hasNext()) {
                    FileHeader fileheader = (FileHeader)iterator.next();
                    // Directory entries and entries whose path resolves outside fileEpub are
                    // skipped.
                    if (!fileheader.isDirectory() && isInsideDirectory(fileEpub, fileheader.getFileName())) {
                        InputStream fs = null;

                        try {
                            String cacheConver = fileEpub.getAbsolutePath() + "/" + fileheader.getFileName();
                            fs = new FileInputStream(cacheConver);
                            Resource r = new Resource(fs, fileheader.getFileName());
                            // A reference comparison works because MediatypeService.XHTML is a
                            // shared constant; only XHTML resources get the encoding passed in as
                            // cacheDirName.
                            if (r.getMediaType() == MediatypeService.XHTML) {
                                r.setInputEncoding(cacheDirName);
                            }

                            resources.add(r);
                        } finally {
                            // Closed in finally so a failing Resource constructor does not leave
                            // the stream open.
                            IOUtils.closeInputStream(fs);
                        }
                    }
                }
            } catch (ZipException e) {
                // zip4j errors are rethrown as IOException so callers handle a single exception
                // type.
                throw new IOException(e);
            }

            return resources;
        }
    }

    /**
     * Compares canonical paths: with dir /c/book.epub, OEBPS/a.xhtml gives
     * /c/book.epub/OEBPS/a.xhtml and passes, while ../x gives /c/x and fails. The trailing
     * separator keeps a sibling such as /c/book.epub2 from matching, and any IOException counts as
     * outside.
     */
    private static boolean isInsideDirectory(File dir, String name) {
        try {
            String base = dir.getCanonicalPath();
            String target = new File(dir, name).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public Book readBook(Context context, String filename) throws IOException {
        return this.readBookWithEncoding(context, filename, "UTF-8");
    }

    public Book readBookWithEncoding(Context context, String filename, String encoding) throws IOException {
        Book book = new Book();
        Resources resources = this.extractResources(context, filename, encoding);
        if (resources == null) {
            return book;
        } else {
            resources.getByHref("mimetype");
            String packageResourceHref = this.getRootFilePath(resources);
            Resource packageResource = this.loadResource(packageResourceHref, book, resources);
            book.setOpfResource(packageResource);
            String tocResourceName = "";
            boolean isNav = false;
            Resource tocResource = null;
            Resources allResources = book.getResources();
            String[] tocNames = new String[]{"nav", "toc", "ncx"};
            int count = tocNames.length;

            // Tries nav, then toc, then ncx, with prefix matching only for nav. With no match, the
            // loop ends on ncx, so isNav is false and loadNcx is used.
            for(int index = 0; index < count; ++index) {
                tocResourceName = tocNames[index];
                isNav = tocResourceName.equals("nav");
                tocResource = this.findResource(allResources, tocResourceName, isNav);
                if (tocResource != null) {
                    break;
                }
            }

            if (tocResource != null) {
                // Counts folders above the table of contents: OEBPS/toc.ncx splits into two parts
                // and gets one ../ prefix, while a root-level toc.ncx gives depth 1 and no
                // rewrite.
                int depth = tocResource.getHref().split("/").length;
                if (depth > 1) {
                    --depth;
                    // Prefix the other resources' hrefs so they resolve from the table of contents' folder
                    StringBuilder sb = new StringBuilder();

                    for(int i = 0; i < depth; ++i) {
                        sb.append("../");
                    }

                    Map<String, Resource> map = new HashMap();
                    Iterator iterator = allResources.getAll().iterator();

                    while(iterator.hasNext()) {
                        Resource resource = (Resource)iterator.next();
                        // Uses the same match rule as findResource, so the table of contents and,
                        // for nav, any id starting with nav keep their href.
                        if (!resource.getId().equals(tocResourceName) && (!isNav || !resource.getId().startsWith(tocResourceName))) {
                            resource.setHref(sb + resource.getHref());
                        }
                        // The map is keyed by the updated href; two resources ending with the same
                        // href keep only the later one.
                        map.put(resource.getHref(), resource);
                    }

                    allResources.set(map);
                }
            }

            Resource ncxResource;
            // A nav document serves directly as the NCX resource; otherwise NCXDocument reads it.
            if (isNav) {
                ncxResource = tocResource;
            } else {
                ncxResource = this.loadNcx(packageResource, book);
            }

            book.setNcxResource(ncxResource);
            book = this.processBook(book);
            return book;
        }
    }

    private Book processBook(Book book) {
        return this.processor.processBook(book);
    }

    private Resource loadNcx(Resource packageResource, Book book) {
        return NCXDocument.read(book, this);
    }
}
