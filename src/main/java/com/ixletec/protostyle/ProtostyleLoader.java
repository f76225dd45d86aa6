/*
 * Loads protostyle XML markup into a DOM Document, either in the background with the result passed
 * to a handler, or on the calling thread into a built root element. A loader holds either a URL or
 * an XML string. A file URL not ending in the db extension is read from the app assets. Any other
 * URL is read through an authenticated input provider for its host or through the current session.
 * The async read starts a ProtostyleDownload or a ProtostyleReader, whose shared base hands the
 * LoadingResult with its content, ETag or error to the handler. Every path ends in readDocument,
 * which parses with external entities disabled.
 */
package com.ixletec.protostyle;

import android.content.Context;
import android.os.AsyncTask;
import android.view.ViewGroup;

import com.ixletec.protostyle.animation.AnimationManager;
import com.ixletec.protostyle.element.ProtostyleRootElement;
import com.ixletec.protostyle.session.AdHocSession;
import com.ixletec.protostyle.session.AuthenticationException;
import com.ixletec.protostyle.session.FileSession;
import com.ixletec.protostyle.session.IxletecConnectException;
import com.ixletec.protostyle.session.Session;
import com.ixletec.protostyle.session.SessionManager;
import com.ixletec.protostyle.util.ContentLoader;
import com.ixletec.protostyle.util.IOUtil;
import com.ixletec.protostyle.util.LoadingResult;
import com.ixletec.protostyle.util.ProtostyleLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class ProtostyleLoader
{
    // ===========================================================================
    // Constants and Statics
    // ===========================================================================

    public static final String VERSION = "0.5";

    /**
     * Log tag for every error this loader reports, from both the synchronous path and the
     * background tasks.
     */
    private static String TAG = ProtostyleLoader.class.getSimpleName();

    // ===========================================================================
    // Instance Attributes
    // ===========================================================================

    private URL url;

    /**
     * Markup given directly. Each constructor sets only one of url and xml, and both read methods
     * check url first.
     */
    private String xml;

    // ===========================================================================
    // Constructors
    // ===========================================================================

    public ProtostyleLoader(URL url)
    {
        this.url = url;
    }

    public ProtostyleLoader(String xml)
    {
        this.xml = xml;
    }

    // ===========================================================================
    // Methods
    // ===========================================================================

    public void read(OnProtostyleLoadedHandler<Document> handler, String lastETag)
    {
        // Starts a task on the shared thread pool, so several loads may run in parallel. With
        // neither url nor xml set, no task starts and the handler is never called. The download
        // hands lastETag to ContentLoader, while the string reader only returns it unchanged.
        if (this.url != null)
        {
            new ProtostyleDownload(lastETag).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR,
                    handler);
        }
        else if (this.xml != null)
        {
            new ProtostyleReader(lastETag).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR,
                    handler);
        }
    }

    /**
     * Runs on the calling thread: it opens a stream for the url or xml, parses it, builds the
     * element tree into rootLayout and connects its animations. It returns null when no stream was
     * opened, for example an asset url with a null context, or when any step throws, after logging
     * the error.
     */
    public ProtostyleRootElement read(Context context, ViewGroup rootLayout)
    {
        InputStream is = null;
        try
        {
            if (this.url != null)
            {
                // As in the async path, a file ending with the db extension goes through the
                // provider or session branch instead of the assets.
                if ("file".equals(this.url.getProtocol()) &&
                        !this.url.getFile().endsWith(Protostyle.IXLETEC_DB_FILE_EXTENSION))
                {
                    String file = this.url.getPath();
					if (file.startsWith("/")) {
						file = file.substring(1);
					}
					// Without a context the assets can't be reached, so is stays null and the
					// method returns null.
					if (context != null) {
	                    is = context.getAssets().open(file);
					}
                }
                else
                {
                    // A provider registered for the url's host is used before the session.
                    AuthenticatedInputProvider inputProvider = SessionManager.getAuthenticatedInputProvider(this.url.getHost());
                    if (inputProvider != null)      // we have an authenticated input provider
                    {
                        is = inputProvider.getInputStream(this.url);
                    }
                    else
                    {
                        Session session = SessionManager.getSession();
                        // A saved file's session hands out its markup, as ContentLoader reads it
                        // for the async path.
                        is = (session instanceof FileSession)
                                ? new ByteArrayInputStream(((FileSession) session).getXML().getBytes())
                                : session.getInputStream(this.url);
                    }
                }
            }
            else if (this.xml != null)
            {
                is = new ByteArrayInputStream(this.xml.getBytes());
            }

            if (is != null)
            {
                Document dom = readDocument(is);
                ProtostyleRootElement rootElement = LayoutProcessor.processNode(dom, context, rootLayout);
                // Animations are connected only after processNode has built the element tree from
                // the DOM, since connectAnimations works on the finished root element.
                AnimationManager.getInstance().connectAnimations(rootElement);
                return rootElement;
            }

            return null;
        }
        catch (Exception e)
        {
            ProtostyleLog.e(TAG, e, "Error reading (sync) the protostyle");
            return null;
        }
        finally
        {
            // The stream is closed whether parsing succeeded or not. A failed close is ignored so
            // it can't replace the value being returned.
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    // ignored
                }
            }
        }
    }

    // ===========================================================================
    // Utility Methods
    // ===========================================================================

    protected Document readDocument(InputStream in) throws ParserConfigurationException, SAXException, IOException
    {
        // Reads the whole stream into a string, then parses that string. The caller still owns and
        // closes the stream.
        String xml = IOUtil.read(in);
        return this.readDocument(xml);
    }

    protected Document readDocument(String xml) throws ParserConfigurationException, SAXException, IOException
    {
        // A fresh factory is built on each call. Disabling both kinds of external entities is
        // attempted, and a parser that rejects these features is still used. Entity reference
        // expansion is turned off either way.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // keep external entities out of the parsed markup
        try
        {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (ParserConfigurationException e)
        {
            // not supported by this parser
        }
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.parse(new ByteArrayInputStream(xml.getBytes()));
        // normalize leaves no adjacent or empty text nodes in the tree, so each run of text
        // reaches the element handlers as one node.
        doc.getDocumentElement().normalize();

        return doc;
    }

    // ===========================================================================
    // Inner Classes
    // ===========================================================================

    private abstract class ProtostyleProvider extends
            AsyncTask<OnProtostyleLoadedHandler<Document>, Void, LoadingResult<Document>>
    {
        /**
         * Set from the first execute argument inside doInBackground and read in onPostExecute,
         * which AsyncTask runs on the main thread after doInBackground returns.
         */
        protected OnProtostyleLoadedHandler<Document> handler;

        @Override
        protected void onPostExecute(LoadingResult<Document> result)
        {
            // A null handler passed to read means the result is dropped. Both subclasses always
            // return a non-null result, so the handler always runs when one is given.
            if ((this.handler != null) && (result != null))
            {
                this.handler.onLoaded(ProtostyleLoader.this, result);
            }
        }
    }

    /**
     * Fetches markup for the url off the main thread. Asset urls are parsed directly, and other
     * urls go through ContentLoader with the last ETag.
     */
    private class ProtostyleDownload extends ProtostyleProvider
    {
        private String eTag;

        public ProtostyleDownload(String eTag)
        {
            super();
            this.eTag = eTag;
        }

        @Override
        protected LoadingResult<Document> doInBackground(OnProtostyleLoadedHandler<Document>... params)
        {
            this.handler = params[0];
            InputStream in = null;
            LoadingResult<Document> result = new LoadingResult<Document>();
            try
            {
                LoadingResult<String> content;
                if ("file".equals(ProtostyleLoader.this.url.getProtocol()) &&
                        !ProtostyleLoader.this.url.getFile().endsWith(Protostyle.IXLETEC_DB_FILE_EXTENSION))
                {
                    // We need to load the protostyle from our assets
                    String file = ProtostyleLoader.this.url.getPath();
                    if (file.startsWith("/")) {
                        file = file.substring(1);
                    }
                    in = Protostyle.getAppContext().getAssets().open(file);
                    // An asset load sets no ETag on the result.
                    result.setContent(readDocument(in));
                }
                else
                {
                    AuthenticatedInputProvider inputProvider = SessionManager.getAuthenticatedInputProvider(ProtostyleLoader.this.url.getHost());
                    Session session = SessionManager.getSession();
                    // An ad hoc session takes precedence over a host's authenticated provider, so
                    // its content is read through the session instead.
                    if (inputProvider != null && !(session instanceof AdHocSession))
                    {
                        content = ContentLoader.getContent(inputProvider, ProtostyleLoader.this.url, this.eTag);
                        // Provider errors are copied into the result together with their code,
                        // without being thrown or logged here.
                        if (content.hasError())
                        {
                            result.setError(content.getError(), content.getErrorCode());
                        }
                        else if (content.hasNewContent())
                        {
                            // Only new content is parsed. Otherwise the result holds no document
                            // and carries just the ETag set below.
                            result.setContent(readDocument(content.getContent()));
                        }
                        result.setETag(content.getETag());
                    }
                    else
                    {
                        content = ContentLoader.getContent(session, ProtostyleLoader.this.url, this.eTag);
                        if (content.hasError())
                        {
                            // Session errors are thrown so the catch blocks below classify them.
                            // An AuthenticationException gets code 401, an IxletecConnectException
                            // keeps its own code, and anything else is stored through the
                            // one-argument setError.
                            throw content.getError();
                        }
                        else if (content.hasNewContent())
                        {
                            result.setContent(readDocument(content.getContent()));
                        }
                        result.setETag(content.getETag());
                    }
                }
            }
            catch (AuthenticationException ae)
            {
                ProtostyleLog.e(TAG, "Authentication error while loading the protostyle markup");
                // Authentication failures are reported with 401, the HTTP status for unauthorized
                // requests.
                result.setError(ae, 401);
            }
            catch (IxletecConnectException pce)
            {
                ProtostyleLog.e(TAG, "Error while loading the protostyle markup");
                result.setError(pce, pce.getErrorCode());
            }
            catch (Throwable e)
            {
                // Catching Throwable also covers errors that are not exceptions, so the task still
                // returns a result to the handler.
                ProtostyleLog.e(TAG, "Exception while loading the protostyle markup");
                result.setError(e);
            }
            finally
            {
                // Only the asset branch opens in. The ContentLoader branches parse strings and
                // leave it null.
                if (in != null)
                {
                    try
                    {
                        in.close();
                    }
                    catch (IOException e)
                    {
                        // ignored
                    }
                }
            }

            return result;
        }
    }

    /**
     * Parses the markup string given to the constructor in the background, with no I/O beyond the
     * in-memory bytes.
     */
    private class ProtostyleReader extends ProtostyleProvider
    {
        private String eTag;

        ProtostyleReader(String eTag)
        {
            super();
            this.eTag = eTag;
        }

        @Override
        protected LoadingResult<Document> doInBackground(OnProtostyleLoadedHandler<Document>... params)
        {
            this.handler = params[0];
            LoadingResult<Document> result = new LoadingResult<Document>();
            // The ETag passed to read is returned unchanged, whether parsing succeeds or fails.
            result.setETag(this.eTag);

            ByteArrayInputStream in = null;
            try
            {
                in = new ByteArrayInputStream(ProtostyleLoader.this.xml.getBytes());
                result.setContent(readDocument(in));
            }
            catch (Exception e)
            {
                ProtostyleLog.e(TAG, e, "Exception while reading and parsing the protostyle XML");
                // A parse failure is logged with its exception and stored in the result, which
                // still reaches the handler.
                result.setError(e);
            }
            finally
            {
                if (in != null)
                {
                    try
                    {
                        in.close();
                    }
                    catch (IOException e)
                    {
                        // ignored
                    }
                }
            }

            return result;
        }
    }
}
