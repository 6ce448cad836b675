/*
 * Builds an epublib Book from an EPUB file whose entries were extracted beforehand. The zip is
 * opened only to list its entries, and each entry's bytes are read from a folder named after the
 * book in the temp directory. On Android Q and later, a book outside internal storage is first
 * copied into the temp directory and listed from that copy. The OPF path comes from container.xml,
 * and the package document and the NCX table of contents are read into the book before the
 * optional processor runs.
 */
package tw.mivetra.easyreader.ui.novel.epub;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.Resources;
import nl.siegmann.epublib.epub.BookProcessor;
import nl.siegmann.epublib.epub.EpubReader;
import nl.siegmann.epublib.epub.NCXDocument;
import nl.siegmann.epublib.epub.PackageDocumentReader;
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
     * Optional post-processing for the finished book. processBook skips it when it is null.
     */
    private BookProcessor bookProcessor = BookProcessor.a;

    /**
     * Reads the full-path of the first rootfile under the first rootfiles in container.xml. A
     * missing container, any parse or lookup error, or a value rejected by the StringUtil check
     * leaves "OEBPS/content.opf".
     */
    private String findOpfPath(Resources resources) {
        String defaultOpfPath = "OEBPS/content.opf";
        Resource containerResource = resources.q("META-INF/container.xml");
        if (containerResource == null) {
            return defaultOpfPath;
        }
        try {
            Document document = ResourceUtil.a(containerResource);
            Element rootFileElement = (Element) ((Element) document.getDocumentElement().getElementsByTagName("rootfiles").item(0)).getElementsByTagName("rootfile").item(0);
            defaultOpfPath = rootFileElement.getAttribute("full-path");
        } catch (Exception e) {
        }
        if (StringUtil.f(defaultOpfPath)) {
            defaultOpfPath = "OEBPS/content.opf";
        }
        return defaultOpfPath;
    }

    private Book processBook(Book book) {
        if (bookProcessor != null) {
            book = bookProcessor.processBook(book);
        }
        return book;
    }

    /**
     * The NCX is read from the book's own state, so this must run after the package document has
     * been read into the book. The OPF resource argument is not used.
     */
    private Resource createNcxResource(Resource opfResource, Book book) {
        return NCXDocument.read(book, this);
    }

    private Resource readPackageDocument(String originalpackageResourceHref, Book book, Resources resources) {
        Resource packageResource = resources.q(originalpackageResourceHref);
        try {
            // Errors while reading the package document are swallowed, so a malformed OPF still
            // gives a Book, possibly with missing content.
            PackageDocumentReader.read(packageResource, this, book, resources);
        } catch (Exception e) {
        }
        return packageResource;
    }

    /**
     * Collects one Resource per zip entry that the loop keeps. Returns null when there is no temp
     * directory.
     */
    private Resources loadResources(Context context, String csFPath, String charset) throws IOException {
        Resources resources = new Resources();
        String tmpDir = EPubUtils.getTempDir(context);
        if (tmpDir == null) {
            return null;
        }
        FileInputStream fis = null;

        File csFile = new File(csFPath);
        FileObj csFObj = new FileObj(context, csFile);
        // An existing .bak copy is reused, so the book is copied only once per file name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !csFObj.isInternal()) {
            // work on a private copy of the book
            File bkFile = new File(tmpDir, csFile.getName() + ".bak");
            if (!bkFile.exists()) {
                csFObj.copyTo(bkFile);
            }
            csFPath = bkFile.getAbsolutePath();
        }

        // entry data is read from the book's extracted folder
        File bkFolder = new File(tmpDir, csFile.getName());

        try {
            ZipFile zipFile = new ZipFile(csFPath);
            List<FileHeader> headers = zipFile.g();

            for (FileHeader zipEntry : headers) {
                if (zipEntry.s()) {
                    continue;
                }

                try {
                    // The entry name is joined onto the extraction folder, so that folder must
                    // already hold the extracted entries, or the open throws.
                    fis = new FileInputStream(bkFolder.getAbsolutePath() + "/" + zipEntry.k());
                    Resource resource = new Resource(fis, zipEntry.k());
                    // Resources whose media type matches the constant compared here get the
                    // caller's charset as their input encoding.
                    if (resource.e() == MediatypeService.a) {
                        resource.i(charset);
                    }
                    resources.a(resource);
                } finally {
                    IOUtils.closeQuietly(fis);
                }
            }
        } catch (ZipException e) {
            // Zip errors are rethrown as IOException, so callers handle a single exception type.
            throw new IOException(e);
        }

        return resources;
    }

    /**
     * Opens the book with UTF-8 as the text encoding.
     */
    public Book openBook(Context context, String path) throws IOException {
        return openBookWithEncoding(context, path, "UTF-8");
    }

    public Book openBookWithEncoding(Context context, String csFPath, String charset) throws IOException {
        Book result = new Book();
        Resources resources = loadResources(context, csFPath, charset);
        // Without a temp directory an empty Book is returned instead of an exception.
        if (resources == null) {
            return result;
        }

        Resource containerResource = resources.q("mimetype");
        String packageResourceHref = findOpfPath(resources);
        Resource packageResource = readPackageDocument(packageResourceHref, result, resources);
        result.k(packageResource);

        Resource ncxResource = createNcxResource(packageResource, result);
        result.j(ncxResource);

        // The processor runs last, on the fully assembled book.
        result = processBook(result);
        return result;
    }

}
