/*
 * Reads an EPUB into an epublib Book by collecting its entries as Resources from a folder in the
 * epub cache directory named after the file. readEpubWithEncoding drives the order: it loads the
 * resources, finds the OPF path from container.xml, reads the package into the book, builds the
 * NCX table of contents, and then runs the book processor. On Android 10 and later, the zip
 * listing of a non-internal file is read from a cached copy. A missing cache directory yields an
 * empty Book.
 */
package tw.mivetra.easyreader.ui.novel;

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
	 * processBook ignores this processor's return value and hands back the same Book it was given.
	 */
	private BookProcessor bookProcessor = BookProcessor.IDENTITY_BOOKPROCESSOR;

	/**
	 * Uses the full-path of the first rootfile in container.xml. It falls back to
	 * "OEBPS/content.opf" when the container is absent, when parsing throws (for example, when an
	 * element is missing), or when the attribute is blank, since getAttribute returns "" if it is
	 * absent.
	 */
	private String findOpfPath(Resources resources) {
		String defaultPath = "OEBPS/content.opf";
		Resource container = resources.getByHref("META-INF/container.xml");
		if (container == null) {
			return defaultPath;
		}

		String opf_path = defaultPath;
		try {
			Document dom = ResourceUtil.getAsDocument(container);
			Element root = dom.getDocumentElement();
			Element rootfiles = (Element) root.getElementsByTagName("rootfiles").item(0);
			Element rootfile = (Element) rootfiles.getElementsByTagName("rootfile").item(0);
			opf_path = rootfile.getAttribute("full-path");

		} catch (Exception e) {

		}

		if (StringUtil.isBlank(opf_path)) {
			opf_path = defaultPath;
		}
		return opf_path;
	}

	private Book processBook(Book book) {
		if (bookProcessor != null) {
			bookProcessor.processBook(book);
		}
		return book;
	}

	private Resource buildNcx(Resource opf, Book book) {
		return NCXDocument.read(book, this);
	}

	/**
	 * opf is null when no resource has that href. If reading throws, the exception is ignored and
	 * the resource is still returned.
	 */
	private Resource readPackage(String opf_path, Book book, Resources resources) {
		Resource opf = resources.getByHref(opf_path);
		try {
			PackageDocumentReader.read(opf, this, book, resources);

		} catch (Exception e) {
		}
		return opf;
	}

	/**
	 * Collects the entries of the epub as resources, read from the folder named after the file
	 * inside the temp folder.
	 *
	 * @return the resources, or null when there is no temp folder.
	 * @throws IOException
	 */
	private Resources loadResources(Context context, String path, String defaultHtmlEncoding) throws IOException {
		Resources resources = new Resources();
		FileInputStream in = null;
		String tmpDir = EPubUtils.getEpubCacheDirectory(context);
		if (tmpDir == null) {
			return null;
		}

		// on Android 10 and later, files outside internal storage are read from a copy
		File file = new File(path);
		FileObj fo = new FileObj(context, file);
		// On Android 10 and later, a non-internal file is copied once to "<tmpDir>/a.epub.bak" for
		// "a.epub". An existing copy is reused as it is.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !fo.isInternal()) {
			File backup = new File(tmpDir, file.getName() + ".bak");
			if (!backup.exists()) {
				fo.copyTo(backup);
			}
			path = backup.getAbsolutePath();
		}

		// For "a.epub", entries are looked up under "<tmpDir>/a.epub" by their zip entry names.
		File folder = new File(tmpDir, file.getName());

		try {
			// The zip is used only for its list of entry names; each resource's bytes come from
			// the matching file inside the folder.
			ZipFile zip = new ZipFile(path);
			List<FileHeader> list = zip.getFileHeaders();
			Resource resource;
			for (FileHeader header : list) {
				if (header.isDirectory()) {
					continue;
				}

				File entry = new File(folder.getAbsolutePath() + "/" + header.getFileName());
				// Entry names that resolve outside the folder, such as "../x", are skipped.
				if (!isInsideFolder(folder, entry)) {
					continue;
				}

				try {
					in = new FileInputStream(entry);
					resource = new Resource(in, header.getFileName());

					// Only XHTML resources get the requested encoding; others keep their default.
					if (resource.getMediaType() == MediatypeService.XHTML) {
						resource.setInputEncoding(defaultHtmlEncoding);
					}
					resources.add(resource);

				} finally {
					IOUtils.closeQuietly(in);
				}
			}
		} catch (ZipException e) {
			// Wrapped so that callers deal with IOException alone.
			throw new IOException(e);
		}
		return resources;
	}

	/**
	 * Canonical paths resolve ".." and links. The trailing separator keeps "/cache/a.epub2/x" from
	 * matching the folder "/cache/a.epub".
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}


	/**
	 * Reads the epub at the given path with UTF-8 for its html files.
	 *
	 * @return the Book as read from the path
	 * @throws IOException
	 */
	public Book readEpub(Context context, String path) throws IOException {
		return readEpubWithEncoding(context, path, "UTF-8");
	}

	/**
	 * The encoding applies only to XHTML resources. The OPF must be read before the NCX, which is
	 * built from the book the package filled in.
	 */
	public Book readEpubWithEncoding(Context context, String path, String encoding) throws IOException {
		Book book = new Book();
		Resources resources = loadResources(context, path, encoding);
		if (resources == null) {
			return book;
		}

		resources.getByHref("mimetype");
		String opfPath = findOpfPath(resources);
		Resource packageResource = readPackage(opfPath, book, resources);
		book.setOpfResource(packageResource);
		book.setNcxResource(buildNcx(packageResource, book));
		return processBook(book);
	}

}
