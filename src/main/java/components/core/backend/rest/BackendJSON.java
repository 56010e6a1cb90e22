/*
 * Serves GET requests on the agent's backend REST paths, choosing the action from the path info.
 * Request parameters are parsed first. A parse failure, an unknown path or a failing action is
 * collected in an ErrorCollector, and at the end either the collected errors or the filled
 * JSONResult is streamed as JSON. The /stopBackend, /sse and /hmac.js paths write their own
 * response and return early.
 */
package components.core.backend.rest;

import components.base.branding.Branding;
import components.base.cipher.Utils;
import components.base.error.ErrorCollector;
import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.backend.IBackendService;
import components.common.backend.JSONResult;
import components.common.backend.RequestParams;
import components.common.backend.login.IBackendLogin;
import components.common.backend.login.UserLogin;
import components.common.locale.ThreadLocalizer;
import components.core.interfaces.ISessionDataHandler;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BackendJSON extends HttpServlet {
    public IBackendLogin backendLogin;
    public IBackendService backendService;

    public BackendJSON(IBackendLogin backendLogin, IBackendService backendService) {
        this.backendLogin = backendLogin;
        this.backendService = backendService;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // Null when the servlet root itself is requested; String.valueOf then gives "null", which
        // falls to the default branch.
        String view = req.getPathInfo();

        ErrorCollector ec = new ErrorCollector(LogManager.logger);
        JSONResult jr = null;
        if (RuntimeUtils.getInstance().logRestRequests)
            LogManager.logger.getLog().info(req.toString());

        RequestParams requestParams = null;
        try {
            // If parsing fails, requestParams stays null, the switch is skipped and only the error
            // response below is sent.
            requestParams = new RequestParams(req);
            if (RuntimeUtils.getInstance().logRestParams)
                LogManager.logger.getLog().info(requestParams.toString());
        }
        catch (Exception ex) {
            ec.handleException(ex);
        }

        if (requestParams != null)

            switch (String.valueOf(view)) {
                case "/stopBackend":
                    try {
                        jr = new JSONResult(req,resp);
                        // stopServer writes and closes the response itself, so nothing is streamed
                        // afterwards.
                        stopServer(resp);
                        return;
                    }
                    catch (Exception ex) {
                        ec.handleException(ex);
                    }
                    // on failure, continues with /getLogin
                case "/getLogin":
                    try {
                        jr = new JSONResult(req,resp);
                        UserLogin ul = backendLogin.getLogin(req).clone();
                        // The password sent back is replaced by its HMAC-MD5, keyed with the
                        // backend's digest, so the JSON carries the digest rather than the stored
                        // value.
                        ul.userPassword = Utils.hmacDigest(ul.userPassword,backendLogin.getHMACDigest(),"HmacMD5");

                        jr.data.add(ul);
                    }
                    catch (Exception ex) {
                        ec.handleException(ex);
                    }
                    break;
                case "/browserLanguage":
                    jr = new JSONResult(req,resp);
                    // Not inside a try, so a failure here propagates out of doGet instead of being
                    // collected.
                    String lang = req.getHeader("accept-language");
                    jr.data.add(lang);
                    break;
                case "/systemInfo":
                    try {
                        jr = new JSONResult(req,resp);
                        jr.data.add(RuntimeUtils.getInstance());
                    }
                    catch (Exception ex) {
                        ec.handleException(ex);
                    }
                    break;
                case "/sse":
                    try {
                        // Server-side instances reject this path; the error is recorded and the
                        // break leads to the error response.
                        if (AgentManager.getInstance().isServerSite()) {
                            try {
                                throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, view));
                            } catch (Exception ex) {
                                ec.handleException(ex, false);
                                break;
                            }
                        }
                        resp.setContentType("text/event-stream");
                        resp.setCharacterEncoding("UTF-8");
                        PrintWriter sseWriter = resp.getWriter();

                        ISessionDataHandler cacheHandler = AgentManager.getInstance().getSessionDataHandler(ConfigManager.getCurrentConfig().getAgentId());
                        if (cacheHandler != null) {
                            // Up to 21 polls with a 500 ms sleep after each empty one, so the
                            // request waits at most about ten and a half seconds for one event,
                            // writes it and closes.
                            for (int retry = 0; retry <= 20; retry++) {
                                SSEEvent sseEvent = cacheHandler.getSessionSSEQueue(req.getSession().getId()).poll();
                                if (sseEvent == null) {
                                    Thread.sleep(500);
                                    continue;
                                }
                                // SSE framing: an optional id line, the event line, then a data
                                // line and the blank line ending the event; without data a lone
                                // newline ends it.
                                if (sseEvent.id > 0)
                                    sseWriter.write("id: " + sseEvent.id + "\n");
                                sseWriter.write("event: " + sseEvent.event + "\n");
                                if (!StringUtils.isNullOrEmpty0(sseEvent.data))
                                    sseWriter.write("data: " + sseEvent.data + "\n\n");
                                else
                                    sseWriter.write("\n");
                                break;
                            }
                            sseWriter.close();
                        }
                        // Returns even without a session data handler, leaving an event-stream
                        // response with no body.
                        return;
                    }
                    catch (Exception ex) {
                        ec.handleException(ex);
                    }
                    break;
                case "/hmac.js":
                    resp.setHeader("Content-type", "application/javascript");
                    resp.setStatus(200);
                    String hmacDigest = backendLogin.getHMACDigest();
                    // The script gets a null digest when none is configured, otherwise the digest
                    // as a quoted string.
                    if (StringUtils.isNullOrEmpty(hmacDigest))
                        resp.getOutputStream().write("var hmac = {auth: {md5: {digest: null}}};".getBytes());
                    else
                        resp.getOutputStream().write(String.format("var hmac = {auth: {md5: {digest: '%s'}}};", hmacDigest).getBytes());
                    return;
                default:
                    try {
                        // Thrown and caught only to record the invalid-call message in the
                        // collector, so the error branch below answers.
                        throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, view));
                    } catch (Exception ex) {
                        ec.handleException(ex, false);
                    }
            }

        // Messages already set on jr win; otherwise the collector's last message and nested
        // message are used, and all collected errors become the data.
        if (ec.hasError()) {
            JSONResult error = new JSONResult(req,resp);
            error.success = false;
            if (jr == null || StringUtils.isNullOrEmpty(jr.message))
                error.message = ec.lastMessage;
            else
                error.message = jr.message;
            if (jr == null || StringUtils.isNullOrEmpty(jr.nestedMessage))
                error.nestedMessage = ec.lastError.getNestedMessage();
            else
                error.nestedMessage = jr.nestedMessage;
            error.setData(ec.getErrors());
            try {
                error.stream2Json();
            }
            catch (Exception exx) {
                // If writing the JSON itself fails, a plain 500 with the last message is sent
                // instead.
                ec.handleException(exx);
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,ec.lastMessage);
            }
        }
        else {
            try {
                // Reached only without collected errors; an empty message defaults to "success".
                jr.success = true;
                if (StringUtils.isNullOrEmpty(jr.message))
                    jr.message = "success";
                jr.stream2Json();
            }
            catch (Exception exx) {
                ec.handleException(exx);
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,ec.lastMessage);
            }
        }
    }

    /**
     * Writes a 202 plain-text reply and flushes it before starting the shutdown, so the client
     * gets its answer while the server still runs.
     */
    private boolean stopServer(HttpServletResponse response) throws IOException {
        LogManager.logger.getLog().warning("Stopping " + Branding.agentShortName + " Agent");
        response.setStatus(HttpServletResponse.SC_ACCEPTED);
        response.setContentType("text/plain");

        ServletOutputStream out = response.getOutputStream();
        out.println("Shutting down....");
        out.close();
        response.flushBuffer();
        try {
            // Runs backendService.stopServer on its own thread so this request can finish instead
            // of waiting on the shutdown; its failures are only logged.
            Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        LogManager.logger.getLog().info("Shutting down " + Branding.agentShortName + "...");
                        backendService.stopServer();
                        LogManager.logger.getLog().info(Branding.agentShortName + " Agent has stopped.");
                    } catch (Exception e) {
                        LogManager.logger.getLog().log(Level.SEVERE, "Error when stopping " + Branding.agentShortName + ": " + e.getMessage(), e);
                    }
                }
            };
            t.start();
            // True means the shutdown thread was started, not that the stop succeeded.
            return true;
        } catch(Exception e) {
            LogManager.logger.getLog().severe("Unable to stop Jetty: " + e);
            return false;
        }
    }

}
