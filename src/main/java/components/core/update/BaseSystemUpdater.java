/*
 * Checks for, downloads and installs device model definitions and JRE updates from remote update
 * servers, and starts external updater jars. Each network method builds a connection from the
 * network config, gets a request from the license handler and posts it to a URL read from the
 * shared UpdateConfig. When the send throws, it retries once through switchToSyncServerUpdateURL,
 * then branches on the HTTP status and a Success header. The two check methods first reset the
 * URLs via switchToNormalUpdateURL, which reads the static updateTest. Downloaded JRE packages go
 * through checkUpdate and checkJREUpdate, and the resulting UpdateInfo is handed to a backend stop
 * call on a separate thread.
 */
package components.core.update;

import components.base.branding.Branding;
import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.net.HTTPSConnection;
import components.base.utils.FileUtils;
import components.base.utils.JavaProcess;
import components.base.utils.PathUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.ZipUtils;
import components.base.version.UpdateRequest;
import components.common.backend.IBackendService;
import components.common.configuration.UpdateTestMode;
import components.core.configuration.NetworkConfig;
import components.core.configuration.UpdateConfig;
import components.core.device.definition.DeviceDefinition;
import components.core.handler.LogHandler;
import components.core.interfaces.IAgentHandlers;
import components.core.locale.ThreadLocalizer;
import components.core.manager.AgentManager;

import java.io.FileInputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Holds no instance state. Every method works on the handlers, paths and requests passed in, plus
 * the static updateTest, so subclasses can override single steps such as the sync-server fallback
 * or the tar unpacking.
 */
public class BaseSystemUpdater
{
    /**
     * Shared by all instances. When non-null, switchToNormalUpdateURL copies its five URLs into
     * the update config instead of the defaults of a fresh UpdateConfig.
     */
    public static UpdateTestMode updateTest = null;
    
    /**
     * Dispatches on the package type. Only "jre" is handled, and it returns the UpdateInfo from
     * checkJREUpdate; any other type returns null. The supportUntil argument is not used by this
     * dispatch.
     */
    public UpdateInfo checkUpdate(String updateRoot, String updatePackage, Date supportUntil, String type) throws Exception
    {
        // A switch on a String throws NullPointerException when type is null, so callers must pass
        // a non-null type.
        switch (type)
        {
            case "jre":
                return checkJREUpdate(updateRoot, updatePackage);

            default:
                return null;
        }
    }

    /**
     * Hook for the retry path in every network method. As defined here it returns false, so a
     * failed send is rethrown unchanged; an override returning true causes one more send, which
     * reads the URL from the config again.
     */
    public boolean switchToSyncServerUpdateURL(IAgentHandlers agentHandlers) throws Exception
    {
        return false;
    }
    
    /**
     * Overwrites the five update URLs in the config with either the test URLs or the defaults. It
     * always returns true.
     */
    public boolean switchToNormalUpdateURL(IAgentHandlers agentHandlers) throws Exception
    {
        UpdateConfig updateConfig = agentHandlers.getConfigHandler().getUpdateConfig();
        
        // The test values win whenever the static updateTest is set, regardless of what the config
        // currently holds.
        if (updateTest != null)
        {
            updateConfig.setThinAgentUpdateUrl(updateTest.getThinAgentUpdateUrl());
            updateConfig.setAgentUpdateUrl(updateTest.getAgentUpdateUrl());
            updateConfig.setModelUpdateUrl(updateTest.getModelUpdateUrl());
            updateConfig.setKeyUpdateUrl(updateTest.getKeyUpdateUrl());
            updateConfig.setJREUpdateUrl(updateTest.getJREUpdateUrl());
        }
        else
        {
            // A freshly constructed UpdateConfig carries the default URLs, so copying its getters
            // resets any URL changed earlier, for example by a sync-server switch.
            UpdateConfig tempConfig = new UpdateConfig();

            updateConfig.setThinAgentUpdateUrl(tempConfig.getThinAgentUpdateUrl());
            updateConfig.setAgentUpdateUrl(tempConfig.getAgentUpdateUrl());
            updateConfig.setModelUpdateUrl(tempConfig.getModelUpdateUrl());
            updateConfig.setKeyUpdateUrl(tempConfig.getKeyUpdateUrl());
            updateConfig.setJREUpdateUrl(tempConfig.getJREUpdateUrl());
        }
        
        return true;
    }

    /**
     * Requests a complete model definition for a manufacturer and model, and imports it into
     * targetRoot. Returns true after a successful import and false when the server answers 404;
     * any other outcome throws with a localized message.
     */
    public boolean getModelFile(IAgentHandlers agentHandlers, String manufacturer, String model, boolean autoRequest, String targetRoot) throws Exception
    {
        UpdateConfig updateConfig = agentHandlers.getConfigHandler().getUpdateConfig();   
        
        HTTPSConnection httpsConnection = getHTTPSConnection(agentHandlers.getConfigHandler().getNetworkConfig());
        UpdateRequest updateRequest = agentHandlers.getLicenseHandler().buildUpdateRequest(6);
        
        updateRequest.manufacturer = manufacturer;
        updateRequest.model = model;
        // The main version is sent as "0" here, unlike getModelFileUpdate, which sends the version
        // of the existing definition.
        updateRequest.productMainVersion = "0";
        updateRequest.autoRequest = autoRequest;

        try
        {
            httpsConnection.sendUpdateRequest(updateConfig.getModelUpdateUrl() + "/getModelFile", updateRequest.productId, updateConfig.getUpdateLogin(), updateConfig.getUpdatePasswd(), updateRequest);
        }
        catch (Exception ex)
        {
            // The retry rebuilds the URL from updateConfig, so a switch that changed the model URL
            // takes effect for this second attempt. If the override returns false, the original
            // exception propagates.
            if (switchToSyncServerUpdateURL(agentHandlers))
                httpsConnection.sendUpdateRequest(updateConfig.getModelUpdateUrl() + "/getModelFile", updateRequest.productId, updateConfig.getUpdateLogin(), updateConfig.getUpdatePasswd(), updateRequest);
            else
                throw ex;
        }
        
        // On status 200 the Success header decides how the body is read. When it is "true", the
        // body is the file itself; otherwise the body is a Base64-encoded UpdateRequest whose
        // resultMessage explains the failure.
        if (httpsConnection.getResponse() == 200)
        {
            if (httpsConnection.getHeaderField("Success").equals("true"))
            {
                // A unique file name with the default definition extension keeps concurrent
                // downloads in the same targetRoot from overwriting each other.
                updateRequest.updateFileName = FileUtils.getUniqueName(DeviceDefinition.defaultDefinitionExt);

                FileUtils.rewrite(httpsConnection.getResponseStream(), targetRoot + "/" + updateRequest.updateFileName);
                agentHandlers.getDefinitionHandler().importModelFile(updateRequest.updateFileName, targetRoot, false);
                // The downloaded file is removed after the import, so only the imported definition
                // remains. If importModelFile throws, this delete does not run.
                FileUtils.delete(targetRoot + "/" + updateRequest.updateFileName);
                
                return true;
            }
            else
            {
                // The error body is read fully into memory before decoding, because fromBase64
                // takes the whole string.
                StringWriter resultData = new StringWriter();

                FileUtils.rewrite(httpsConnection.getResponseStream(), resultData);
                UpdateRequest response = UpdateRequest.fromBase64(resultData.toString());

                throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError500, response.resultMessage));
            }
        }
        else if (httpsConnection.getResponse() == 404)
            return false;
        else
            throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError, httpsConnection.getResponse()));
    }
    
    /**
     * Same request flow as getModelFile, but for an existing definition, with its manufacturer,
     * model and version sent to the "/getModelFileUpdate" endpoint. The int result encodes the
     * outcome: 2 after a new file was imported, 0 on a 404 and 1 on a 405. For example, a server
     * replying 405 yields 1 and nothing is written to targetRoot.
     */
    public int getModelFileUpdate(IAgentHandlers agentHandlers, DeviceDefinition deviceDefinition, boolean autoRequest, String targetRoot) throws Exception
    {
        UpdateConfig updateConfig = agentHandlers.getConfigHandler().getUpdateConfig();   
        
        HTTPSConnection httpsConnection = getHTTPSConnection(agentHandlers.getConfigHandler().getNetworkConfig());
        UpdateRequest updateRequest = agentHandlers.getLicenseHandler().buildUpdateRequest(6);
        
        updateRequest.manufacturer = deviceDefinition.Manufacturer;
        updateRequest.model = deviceDefinition.Model;
        updateRequest.productMainVersion = deviceDefinition.Version;
        updateRequest.autoRequest = autoRequest;
        
        try
        {
            httpsConnection.sendUpdateRequest(updateConfig.getModelUpdateUrl() + "/getModelFileUpdate", updateRequest.productId, updateConfig.getUpdateLogin(), updateConfig.getUpdatePasswd(), updateRequest);
        }
        catch (Exception ex)
        {
            if (switchToSyncServerUpdateURL(agentHandlers))
                httpsConnection.sendUpdateRequest(updateConfig.getModelUpdateUrl() + "/getModelFileUpdate", updateRequest.productId, updateConfig.getUpdateLogin(), updateConfig.getUpdatePasswd(), updateRequest);
            else
                throw ex;
        }
        
        if (httpsConnection.getResponse() == 200)
        {
            if (httpsConnection.getHeaderField("Success").equals("true"))
            {
                updateRequest.updateFileName = FileUtils.getUniqueName(DeviceDefinition.defaultDefinitionExt);

                FileUtils.rewrite(httpsConnection.getResponseStream(), targetRoot + "/" + updateRequest.updateFileName);
                agentHandlers.getDefinitionHandler().importModelFile(updateRequest.updateFileName, targetRoot, false);
                FileUtils.delete(targetRoot + "/" + updateRequest.updateFileName);
                
                // 2 is returned only on this path, after the download has been written, imported
                // and deleted.
                return 2; 
            }
            else
            {
                StringWriter resultData = new StringWriter();

                FileUtils.rewrite(httpsConnection.getResponseStream(), resultData);
                UpdateRequest response = UpdateRequest.fromBase64(resultData.toString());

                throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError500, response.resultMessage));
            }
        }
        else if (httpsConnection.getResponse() == 404)
            return 0;
        else if (httpsConnection.getResponse() == 405)
            return 1;
        else
            throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError, httpsConnection.getResponse()));
    }

    /**
     * Asks the JRE update URL whether a newer version exists and returns the decoded server
     * response with a localized resultMessage filled in. It throws when the server reports failure
     * or replies with anything but 200.
     */
    public UpdateRequest checkForJREUpdate(IAgentHandlers agentHandlers, boolean autoRequest) throws Exception
    {
        UpdateConfig updateConfig = agentHandlers.getConfigHandler().getUpdateConfig();   
        
        HTTPSConnection httpsConnection = getHTTPSConnection(agentHandlers.getConfigHandler().getNetworkConfig());
        UpdateRequest updateRequest = agentHandlers.getLicenseHandler().buildUpdateRequest(98);
        
        updateRequest.autoRequest = autoRequest;
        
        // The URLs are reset before sending. The request below reads from the updateConfig fetched
        // above, so the reset applies here only when getUpdateConfig hands back the same shared
        // object each time.
        switchToNormalUpdateURL(agentHandlers);
        
        try
        {
            httpsConnection.sendUpdateRequest(updateConfig.getJREUpdateUrl() + "/checkVersion", updateRequest.productId, updateConfig.getUpdateLogin(), updateConfig.getUpdatePasswd(), updateRequest);
        }
        catch (Exception ex)
        {
            if (switchToSyncServerUpdateURL(agentHandlers))
                httpsConnection.sendUpdateRequest(updateConfig.getJREUpdateUrl() + "/checkVersion", updateRequest.productId, updateConfig.getUpdateLogin(), updateConfig.getUpdatePasswd(), updateRequest);
            else
                throw ex;
        }
        
        // Unlike the download methods, a 200 here always carries a Base64 UpdateRequest. Success
        // and availability come from its fields, not from a header.
        if (httpsConnection.getResponse() == 200)
        {
            StringWriter resultData = new StringWriter();

            FileUtils.rewrite(httpsConnection.getResponseStream(), resultData);
            UpdateRequest response = UpdateRequest.fromBase64(resultData.toString());

            if (response.success)
            {
                // The user message takes the version and the release date in dd.MM.yyyy form. The
                // log line records only the version.
                if (response.updateAvailable)
                {
                    response.resultMessage = String.format(ThreadLocalizer.getRestLocalizer().jreUpdateAvailable, response.updateVersion, new SimpleDateFormat("dd.MM.yyyy").format(response.updateReleaseDate));
                    LogHandler.getHandler(LogManager.logger).getLog().info(String.format("A new JRE Update to Version: %s is available.", response.updateVersion));
                }
                else
                {
                    response.resultMessage = String.format(ThreadLocalizer.getRestLocalizer().noJREUpdateAvailable, "");
                    // The log line uses the English localizer, so logs stay in one language while
                    // resultMessage follows the thread's locale.
                    LogHandler.getHandler(LogManager.logger).getLog().info( String.format(ThreadLocalizer.getRestLocalizer("EN").noJREUpdateAvailable, ""));
                }

                return response;
            }
            else
            {
                throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError500, response.resultMessage));
            }
        }
        else if (httpsConnection.getResponse() == 500)
        {
            // A 500 is decoded like a failed 200 so the server's own message reaches the
            // exception. Other status codes report only the numeric status.
            StringWriter resultData = new StringWriter();

            FileUtils.rewrite(httpsConnection.getResponseStream(), resultData);
            UpdateRequest response = UpdateRequest.fromBase64(resultData.toString());

            throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError500, response.resultMessage));
        }
        else
            throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError, httpsConnection.getResponse()));
    }

    /**
     * Downloads the JRE package described by updateRequest into the system temp path and validates
     * and unpacks it through checkUpdate. If a package results, it asks the backend to stop with
     * the unpacked path and version. The method returns before the stop is requested; the caller
     * gets no UpdateInfo back.
     */
    public void getJREUpdate(IAgentHandlers agentHandlers, UpdateRequest updateRequest, IBackendService backendService) throws Exception
    {
        UpdateConfig updateConfig = agentHandlers.getConfigHandler().getUpdateConfig();   
        
        HTTPSConnection httpsConnection = getHTTPSConnection(agentHandlers.getConfigHandler().getNetworkConfig());
        
        try
        {
            httpsConnection.sendUpdateRequest(updateConfig.getJREUpdateUrl() + "/getVersion", updateRequest.productId, updateConfig.getUpdateLogin(), updateConfig.getUpdatePasswd(), updateRequest);
        }
        catch (Exception ex)
        {
            if (switchToSyncServerUpdateURL(agentHandlers))
                httpsConnection.sendUpdateRequest(updateConfig.getJREUpdateUrl() + "/getVersion", updateRequest.productId, updateConfig.getUpdateLogin(), updateConfig.getUpdatePasswd(), updateRequest);
            else
                throw ex;
        }

        if (httpsConnection.getResponse() == 200)
        {
            if (httpsConnection.getHeaderField("Success").equals("true"))
            {
                // The download keeps the server-provided updateFileName, so that field must be set
                // on updateRequest, typically from the earlier checkForJREUpdate response.
                String tempPath = agentHandlers.getConfigHandler().getSystemConfig().getTempPath();

                FileUtils.rewrite(httpsConnection.getResponseStream(), tempPath + "/" + updateRequest.updateFileName);
                // checkUpdate deletes the downloaded archive after unzipping it, and throws on an
                // invalid package. In that case no stop thread is started.
                final UpdateInfo update = checkUpdate(tempPath, tempPath + "/" + updateRequest.updateFileName, agentHandlers.getLicenseHandler().getSupportUntil(), "jre");
                
                if (update != null)
                {
                    // The stop runs on its own thread, so this method returns at once. stopServer
                    // is called about a second later, and its errors go to ErrorHandler instead of
                    // the caller.
                    new Thread("Shutdown")
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                Thread.sleep(1000);
                                backendService.stopServer(update.updatePath, update.updateVersion, "", "jre");
                            }
                            catch (Exception ex)
                            {
                                ErrorHandler.handleException(ex);
                            }
                        }
                    }.start();
                }

                return;
            }
            else
            {
                StringWriter resultData = new StringWriter();

                FileUtils.rewrite(httpsConnection.getResponseStream(), resultData);
                UpdateRequest response = UpdateRequest.fromBase64(resultData.toString());

                throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError500, response.resultMessage));
            }
        }
        else
            throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError, httpsConnection.getResponse()));
    }
    
    /**
     * Unzips a JRE update package into a new temp directory under updateRoot and checks it. It
     * must contain version.nfo and jreupdater.jar, carry product.type "98", not be older than the
     * running JRE, and match this OS and architecture. On success it returns an UpdateInfo
     * pointing at the unpacked directory.
     */
    public UpdateInfo checkJREUpdate(String updateRoot, String updatePackage) throws Exception
    {
        // createTempDirectory appends a generated suffix to "jreUpdate", so repeated checks never
        // reuse a previous extraction directory.
        String updatePath = Files.createTempDirectory(Paths.get(updateRoot), "jreUpdate").toAbsolutePath().toString();
        boolean hasErrors = false;
        
        // The archive is deleted right after extraction. After this point only the extracted
        // directory exists, whether or not validation succeeds.
        ZipUtils.unzipArchive(updatePackage, updatePath, false);
        PathUtils.delete(updatePackage, false);
        
        try
        {
            // The nested checks run in a fixed order: version file, updater jar, product type,
            // version, then OS. The first failure sets hasErrors and throws with a localized
            // message.
            if (FileUtils.exists(updatePath + "/version.nfo"))
            {
                Properties productNfo = new Properties();

                productNfo.load(new FileInputStream(updatePath + "/version.nfo"));

                if (FileUtils.exists(updatePath + "/jreupdater.jar"))
                {
                    if (productNfo.getProperty("product.type").equals("98"))
                    {
                        // compareJREVersion compares the running Java version and major version
                        // with the package's version and build number. A negative result aborts
                        // with the downgrade message, while zero or positive continues.
                        if (RuntimeUtils.getInstance().compareJREVersion(RuntimeUtils.getInstance().javaVersion, RuntimeUtils.getInstance().javaMajorVersion, productNfo.getProperty("product.version"), productNfo.getProperty("product.buildno")) < 0)
                        {
                            hasErrors = true;
                            throw new Exception(ThreadLocalizer.getRestLocalizer().downgradeNotAllowed);
                        }
                        
                        String os = productNfo.getProperty("product.osarch");
                        String system = productNfo.getProperty("product.osname");
                        
                        // The Raspberry check comes first, so such a device must have an arm/linux
                        // package even though the later isUnix branch would also apply. An OS
                        // matching none of these branches skips the OS check entirely.
                        if (RuntimeUtils.getInstance().isRaspberry())
                        {
                            if ((!os.equalsIgnoreCase("arm")) || (!system.equalsIgnoreCase("linux")))
                            {
                                hasErrors = true;
                                throw new Exception(ThreadLocalizer.getRestLocalizer().jreWrongPackageOs);
                            }
                        }
                        else if (RuntimeUtils.getInstance().isWindows())
                        {
                            if ((!os.equalsIgnoreCase(RuntimeUtils.getInstance().osArch)) || (!system.equalsIgnoreCase("windows")))
                            {
                                hasErrors = true;
                                throw new Exception(ThreadLocalizer.getRestLocalizer().jreWrongPackageOs);
                            }
                        }
                        else if (RuntimeUtils.getInstance().isUnix())
                        {
                            if ((!os.equalsIgnoreCase(RuntimeUtils.getInstance().osArch)) || (!system.equalsIgnoreCase("linux")))
                            {
                                hasErrors = true;
                                throw new Exception(ThreadLocalizer.getRestLocalizer().jreWrongPackageOs);
                            }
                        }
                        else if (RuntimeUtils.getInstance().isMac())
                        {
                            // Packages are rejected on Mac whatever their osarch or osname.
                            hasErrors = true;
                            throw new Exception(ThreadLocalizer.getRestLocalizer().jreWrongPackageOs);
                        }

                        // On Unix-like systems the JRE ships as jre.tar.gz inside the zip and is
                        // extracted into a jre subfolder. On Windows the zip contents are used as
                        // they are.
                        if (RuntimeUtils.getInstance().isUnix())
                        {
                            PathUtils.createDirectory(updatePath + "/jre");
                            
                            if (RuntimeUtils.getInstance().isRaspberry())
                                unpackTar(updatePath + "/jre.tar.gz", updatePath + "/jre", "*/jre/");
                            else
                                unpackTar(updatePath + "/jre.tar.gz", updatePath + "/jre");
                            
                            FileUtils.delete(updatePath + "/jre.tar.gz");
                        }

                        // On this success path hasErrors stays false, so the finally block keeps
                        // updatePath for the caller, for example for runJREUpdate.
                        UpdateInfo update = new UpdateInfo();
                        
                        update.updatePath = updatePath;
                        update.updateVersion = productNfo.getProperty("product.version");
                        update.updateType = "jre";
                        
                        return update;
                    }
                    else
                    {
                        hasErrors = true;
                        throw new Exception(ThreadLocalizer.getRestLocalizer().invalidUpdatePackage);
                    }
                }
                else
                {
                    hasErrors = true;
                    throw new Exception(ThreadLocalizer.getRestLocalizer().invalidUpdatePackage);
                }
            }
            else
            {
                hasErrors = true;
                throw new Exception(ThreadLocalizer.getRestLocalizer().invalidUpdatePackage);
            }
        }
        finally
        {
            // The extraction directory is removed recursively only when a validation step set
            // hasErrors. An exception that fails without setting the flag leaves the directory in
            // place.
            if (hasErrors)
                PathUtils.delete(updatePath, true);
        }
    }
    
    /**
     * Runs the system tar to extract a gzip archive into tarPath, preserving permissions and
     * dropping the archive's top-level directory. It returns true only when tar exits with status
     * 0.
     */
    protected boolean unpackTar(String tarPackage, String tarPath) throws Exception
    {
        // Output and errors are merged and discarded. Because the child never blocks on a full
        // pipe, waitFor can return.
        Process process = new ProcessBuilder(new String[] { "tar", "xvzpf", tarPackage, "-C", tarPath, "--strip", "1" }).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        
        return (process.waitFor() == 0);
    }
    
    /**
     * Like the two-argument form, but extracts only entries matching the wildcard filePattern and
     * strips two leading components instead of one.
     */
    protected boolean unpackTar(String tarPackage, String tarPath, String filePattern) throws Exception
    {
        Process process = new ProcessBuilder(new String[] { "tar", "xvzpf", tarPackage, "-C", tarPath, "--wildcards", filePattern, "--strip", "2" }).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        
        return (process.waitFor() == 0);
    }
    
    /**
     * Asks the model update URL whether a newer model package exists, after resetting the URLs. It
     * returns the decoded response with a localized resultMessage. Unlike checkForJREUpdate, a 500
     * is not decoded; it is reported with its status code.
     */
    public UpdateRequest checkForModelUpdate(IAgentHandlers agentHandlers, boolean autoRequest) throws Exception
    {
        UpdateConfig updateConfig = agentHandlers.getConfigHandler().getUpdateConfig();   
        
        HTTPSConnection httpsConnection = getHTTPSConnection(agentHandlers.getConfigHandler().getNetworkConfig());
        UpdateRequest updateRequest = agentHandlers.getLicenseHandler().buildUpdateRequest(2);
        
        updateRequest.autoRequest = autoRequest;
        
        switchToNormalUpdateURL(agentHandlers);
        
        try
        {
            httpsConnection.sendUpdateRequest(updateConfig.getModelUpdateUrl() + "/checkVersion", updateRequest.productId, updateConfig.getUpdateLogin(), updateConfig.getUpdatePasswd(), updateRequest);
        }
        catch (Exception ex)
        {
            if (switchToSyncServerUpdateURL(agentHandlers))
                httpsConnection.sendUpdateRequest(updateConfig.getModelUpdateUrl() + "/checkVersion", updateRequest.productId, updateConfig.getUpdateLogin(), updateConfig.getUpdatePasswd(), updateRequest);
            else
                throw ex;
        }

        if (httpsConnection.getResponse() == 200)
        {
            StringWriter resultData = new StringWriter();

            FileUtils.rewrite(httpsConnection.getResponseStream(), resultData);
            UpdateRequest response = UpdateRequest.fromBase64(resultData.toString());

            if (response.success)
            {
                if (response.updateAvailable)
                {
                    // An available but not usable update gets a distinct message that includes
                    // only the version. The usable case also includes the release date as
                    // dd.MM.yyyy.
                    if (response.updateUseable)
                    {
                        response.resultMessage = String.format(ThreadLocalizer.getRestLocalizer().modelUpdateAvailable, response.updateVersion, new SimpleDateFormat("dd.MM.yyyy").format(response.updateReleaseDate));
                        LogHandler.getHandler(LogManager.logger).getLog().info(String.format("A new Model Update to Version: %s from %s is available.", response.updateVersion, new SimpleDateFormat("dd.MM.yyyy").format(response.updateReleaseDate)));
                    }
                    else
                    {
                        response.resultMessage = String.format(ThreadLocalizer.getRestLocalizer().modelUpdateAvailableNoSupport, response.updateVersion);
                        LogHandler.getHandler(LogManager.logger).getLog().info(String.format(ThreadLocalizer.getRestLocalizer("EN").modelUpdateAvailableNoSupport, response.updateVersion));
                    }
                }
                else
                {
                    response.resultMessage = String.format(ThreadLocalizer.getRestLocalizer().noModelUpdateAvailable, "");
                    LogHandler.getHandler(LogManager.logger).getLog().info(String.format(ThreadLocalizer.getRestLocalizer("EN").noModelUpdateAvailable, ""));
                }

                return response;
            }
            else
            {
                throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError500, response.resultMessage));
            }
        }
        else
            throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError, httpsConnection.getResponse()));
    }

    /**
     * Downloads the model package named by updateRequest.updateFileName into targetRoot, imports
     * it and deletes the file. On success it writes the localized success message into the passed
     * updateRequest, since the method returns nothing.
     */
    public void getModelUpdate(IAgentHandlers agentHandlers, UpdateRequest updateRequest, String targetRoot) throws Exception
    {
        UpdateConfig updateConfig = agentHandlers.getConfigHandler().getUpdateConfig();   
        
        HTTPSConnection httpsConnection = getHTTPSConnection(agentHandlers.getConfigHandler().getNetworkConfig());
        
        try
        {
            httpsConnection.sendUpdateRequest(updateConfig.getModelUpdateUrl() + "/getVersion", updateRequest.productId, updateConfig.getUpdateLogin(), updateConfig.getUpdatePasswd(), updateRequest);
        }
        catch (Exception ex)
        {
            if (switchToSyncServerUpdateURL(agentHandlers))
                httpsConnection.sendUpdateRequest(updateConfig.getModelUpdateUrl() + "/getVersion", updateRequest.productId, updateConfig.getUpdateLogin(), updateConfig.getUpdatePasswd(), updateRequest);
            else
                throw ex;
        }

        if (httpsConnection.getResponse() == 200)
        {
            if (httpsConnection.getHeaderField("Success").equals("true"))
            {
                FileUtils.rewrite(httpsConnection.getResponseStream(), targetRoot + "/" + updateRequest.updateFileName);
                agentHandlers.getDefinitionHandler().importModelFile(updateRequest.updateFileName, targetRoot, false);
                FileUtils.delete(targetRoot + "/" + updateRequest.updateFileName);
                // updateReleaseDate is formatted here, so the request passed in must carry a
                // release date, as the check response does.
                updateRequest.resultMessage = String.format(ThreadLocalizer.getRestLocalizer().modelUpdateSuccess, updateRequest.updateVersion, new SimpleDateFormat("dd.MM.yyyy").format(updateRequest.updateReleaseDate));
            }
            else
            {
                StringWriter resultData = new StringWriter();

                FileUtils.rewrite(httpsConnection.getResponseStream(), resultData);
                UpdateRequest response = UpdateRequest.fromBase64(resultData.toString());

                throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError500, response.resultMessage));
            }
        }
        else
            throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError, httpsConnection.getResponse()));
    }
    
    /**
     * Launches updater.jar from updatePath with the update path, the lowercased specification
     * title of the service package, the root path and the platform service name. Sub-agents use
     * the "thinagent.service" package and others the "agent.service" package. On a system that is
     * neither Unix nor Windows, nothing is launched.
     */
    public void runUpdate(String rootPath, String updatePath) throws Exception
    {
        if (((AgentManager.getInstance().isSubAgent())))
        {
            if (RuntimeUtils.getInstance().isUnix())
                JavaProcess.execJar(updatePath + "/updater.jar", updatePath, RuntimeUtils.getInstance().getPackage("thinagent.service").specificationTitle.toLowerCase(), rootPath, Branding.agentNixServiceName);
            else if (RuntimeUtils.getInstance().isWindows())
                JavaProcess.execJar(updatePath + "/updater.jar", updatePath, RuntimeUtils.getInstance().getPackage("thinagent.service").specificationTitle.toLowerCase(), rootPath, Branding.agentWinServiceName);
        }
        else
        {
            if (RuntimeUtils.getInstance().isUnix())
                JavaProcess.execJar(updatePath + "/updater.jar", updatePath, RuntimeUtils.getInstance().getPackage("agent.service").specificationTitle.toLowerCase(), rootPath, Branding.agentNixServiceName);
            else if (RuntimeUtils.getInstance().isWindows())
                JavaProcess.execJar(updatePath + "/updater.jar", updatePath, RuntimeUtils.getInstance().getPackage("agent.service").specificationTitle.toLowerCase(), rootPath, Branding.agentWinServiceName);
        }
    }
    
    /**
     * Launches jreupdater.jar with the extracted jre folder from checkJREUpdate as the first
     * argument. Besides the same service details as runUpdate, it passes the current javaHome and
     * "agent".
     */
    public void runJREUpdate(String rootPath, String updatePath) throws Exception
    {
        if (((AgentManager.getInstance().isSubAgent())))
        {
            if (RuntimeUtils.getInstance().isUnix())
                JavaProcess.execJar(updatePath + "/jre", updatePath + "/jreupdater.jar", updatePath, RuntimeUtils.getInstance().getPackage("thinagent.service").specificationTitle.toLowerCase(), rootPath, Branding.agentNixServiceName, RuntimeUtils.getInstance().javaHome, "agent");
            else if (RuntimeUtils.getInstance().isWindows())
                JavaProcess.execJar(updatePath + "/jre", updatePath + "/jreupdater.jar", updatePath, RuntimeUtils.getInstance().getPackage("thinagent.service").specificationTitle.toLowerCase(), rootPath, Branding.agentWinServiceName, RuntimeUtils.getInstance().javaHome, "agent");
        }
        else
        {
            if (RuntimeUtils.getInstance().isUnix())
                JavaProcess.execJar(updatePath + "/jre", updatePath + "/jreupdater.jar", updatePath, RuntimeUtils.getInstance().getPackage("agent.service").specificationTitle.toLowerCase(), rootPath, Branding.agentNixServiceName, RuntimeUtils.getInstance().javaHome, "agent");
            else if (RuntimeUtils.getInstance().isWindows())
                JavaProcess.execJar(updatePath + "/jre", updatePath + "/jreupdater.jar", updatePath, RuntimeUtils.getInstance().getPackage("agent.service").specificationTitle.toLowerCase(), rootPath, Branding.agentWinServiceName, RuntimeUtils.getInstance().javaHome, "agent");
        }
    }
    
    /**
     * Launches the same updater.jar as runUpdate, but with rootPath and updatePath swapped in the
     * argument list. Note that this method's own parameter order is (updatePath, rootPath).
     */
    public void runRestart(String updatePath, String rootPath) throws Exception
    {
        if (((AgentManager.getInstance().isSubAgent())))
        {
            if (RuntimeUtils.getInstance().isUnix())
                JavaProcess.execJar(updatePath + "/updater.jar", rootPath, RuntimeUtils.getInstance().getPackage("thinagent.service").specificationTitle.toLowerCase(), updatePath, Branding.agentNixServiceName);
            else if (RuntimeUtils.getInstance().isWindows())
                JavaProcess.execJar(updatePath + "/updater.jar", rootPath, RuntimeUtils.getInstance().getPackage("thinagent.service").specificationTitle.toLowerCase(), updatePath, Branding.agentWinServiceName);
        }
        else
        {
            if (RuntimeUtils.getInstance().isUnix())
                JavaProcess.execJar(updatePath + "/updater.jar", rootPath, RuntimeUtils.getInstance().getPackage("agent.service").specificationTitle.toLowerCase(), updatePath, Branding.agentNixServiceName);
            else if (RuntimeUtils.getInstance().isWindows())
                JavaProcess.execJar(updatePath + "/updater.jar", rootPath, RuntimeUtils.getInstance().getPackage("agent.service").specificationTitle.toLowerCase(), updatePath, Branding.agentWinServiceName);
        }
    }

    /**
     * Builds a fresh connection for each request, with connect and read timeouts and the proxy
     * settings taken from the network config. No connection state is shared between calls.
     */
    protected static HTTPSConnection getHTTPSConnection(NetworkConfig networkConfig)
    {
        HTTPSConnection httpsConn = new HTTPSConnection();
        
        httpsConn.setTimeout(10000);
        httpsConn.setReadTimeout(20000);

        httpsConn.setTrusted(null);

        // The proxy server, port, credentials and default-proxy flag are copied one by one. A
        // change to the network config affects only connections created after it.
        httpsConn.setProxyServer(networkConfig.getProxyServer());
        httpsConn.setProxyPort(networkConfig.getProxyPort());
        httpsConn.setProxyUser(networkConfig.getProxyUser());
        httpsConn.setProxyPassword(networkConfig.getProxyPassword());
        httpsConn.setProxyUseDefault(networkConfig.isProxyUseDefault());

        return httpsConn;
    }
}
