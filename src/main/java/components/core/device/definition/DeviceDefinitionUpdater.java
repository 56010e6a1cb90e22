/*
 * Reads only the header attributes of a definition file (manufacturer, model, version, agent
 * version, release date, verification state) and uses them while copying definition files from a
 * source tree into a target tree. copyNew walks directories recursively through copyDirectory and
 * hands each file to nioCopyFile. nioCopyFile can skip files that are not newer and files whose
 * target already carries an equal or higher Version. Each copied file's absolute target path is
 * collected and returned up the recursion.
 */
package components.core.device.definition;

import components.base.cipher.AESFile;
import components.base.mapper.XMLMapper;
import components.base.utils.StringUtils;
import components.common.objects.KeyHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AccessDeniedException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Header attributes of an XML device model definition file, used when updating definition files.
 *
 */
@XmlRootElement (name = "modelDefinition")
public class DeviceDefinitionUpdater {
    
    /* attributes */
    @XmlAttribute (name="Manufacturer")
    public String Manufacturer;
    
    @XmlAttribute (name="Model")
    public String Model;
    
    @XmlAttribute (name="Version")
    public String Version;
    
    @XmlAttribute (name="AgentVersion")
    public String AgentVersion = "2.1.0"; //Agent version attribute of the definition file.
    
    @XmlAttribute (name="ReleaseDate")
    public String ReleaseDate;  //Contains the release date of the definition file. Format dd.MM.yyyy
    
    @XmlAttribute (name="Verified")
    public String Verified;     //Verification state of the definition file.
    
    
    // XmlTransient keeps this getter out of the XML mapping, so the ReleaseDate string stays the
    // only mapped form. Null or empty gives null; text that does not fit the day.month.year
    // pattern throws ParseException.
    @XmlTransient
    public Date getReleaseDate() throws ParseException {
        if (! StringUtils.isNullOrEmpty(ReleaseDate)) {
            SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");        
            return formatter.parse(ReleaseDate);
        } else {
            return null;
        }
    }
    
    
    // Returns null when the file does not exist. Mapping errors propagate, but the finally block
    // still closes both the decrypting wrapper and the file stream.
    public static DeviceDefinitionUpdater loadDefinitionFile(File file, boolean encrypted) throws Exception{
        DeviceDefinitionUpdater deviceDefinition_t = null;
        InputStream is = null;
        
        if (file.exists()) {
            is = new FileInputStream(file);
            
            InputStream isDec = null;

            if (encrypted) {
                isDec = AESFile.decryptInputStream(is, components.common.objects.KeyHolder.getDefinitionKey());
            } else {
                isDec = is;
            }

            try{
                deviceDefinition_t = XMLMapper.fromXMLStream(isDec, DeviceDefinitionUpdater.class);
            }
            finally{
                isDec.close();
                is.close();
            }
        }
        
        return deviceDefinition_t;
    }
    
    
    // Wraps the string paths; the filter only matters when the source is a directory.
    public static List<String> copyNew(String sourceLocation, String targetLocaction, boolean overwrite, boolean filesize, FilenameFilter filter) throws IOException {
        File source = new File(sourceLocation);
        File target = new File(targetLocaction);
        
        return copyNew(source, target, overwrite, filesize, filter);
    }
    
    
    // A directory source is copied recursively. A file source yields at most one entry, because
    // nioCopyFile returns an empty string when it skips the file.
    public static List<String> copyNew(File source, File target, boolean overwrite, boolean filesize, FilenameFilter filter) throws IOException {
        List<String> copied = new ArrayList<>();
        
        if (source.isDirectory()){
            copied.addAll(copyDirectory(source, target, overwrite, filesize, filter));
        }else{
            String copied_t = nioCopyFile(source, target, overwrite, filesize);
            
            if (! StringUtils.isNullOrEmpty(copied_t)) {
                copied.add(copied_t);
            }
        }
        
        return copied;
    }
    
    // mkdir creates only the last level, so the target's parent must exist. The filter is applied
    // to each listing, subdirectory names included, so a filter that rejects directories stops the
    // recursion there.
    private static List<String>  copyDirectory(File source, File target, boolean overwrite, boolean filesize, FilenameFilter filter) throws IOException {
        boolean excluded = false;
        List<String> copied = new ArrayList<>();
        
        if(!excluded){
            if(!target.exists()){
                target.mkdir();
            }
            for(String file : source.list(filter)){
                copied.addAll(copyNew(new File(source,file), new File(target,file), overwrite, filesize, filter));
            }
        }
        
        return copied;
    } 
    
    private static String nioCopyFile(File source, File target, boolean overwrite, boolean filesize) throws IOException {
        boolean copy = true;
        String copied = "";
        

        
        // only copy when the source is newer than the target
        if (filesize) {
            // With filesize set, a file is copied only if the target is missing or the source's
            // modification time is later; an equal time skips it.
            copy = false;
            
            Date sourceDate = new Date(source.lastModified());
            Date targetDate = new Date(target.lastModified());
            
            if (!target.exists()) {
                copy = true;
            }
            else if (sourceDate.compareTo(targetDate) > 0) {
                copy = true;
            }
        }
        
        
        
        if (copy) {
            // The version check covers every file except one named defaults.scmf in any letter
            // case and names ending in lowercase ".xml". Both headers are read as encrypted.
            if (! source.getName().equalsIgnoreCase("defaults.scmf") && !source.getName().endsWith(".xml")) {
                DeviceDefinitionUpdater modelDefinitionSource = null;
                try{
                    modelDefinitionSource = DeviceDefinitionUpdater.loadDefinitionFile(source, true);                
                }
                catch (Exception e) {}
                
                DeviceDefinitionUpdater modelDefinitionTarget = null;
                try{
                    modelDefinitionTarget = DeviceDefinitionUpdater.loadDefinitionFile(target, true);                
                }
                catch (Exception e) {}
                
                // If either header cannot be read, because the target is missing or decoding
                // fails, the exception is swallowed and the copy goes ahead.
                if (modelDefinitionSource != null && modelDefinitionTarget != null) {
                    // A missing Version on either side counts as "1.0".
                    if (StringUtils.isNullOrEmpty(modelDefinitionSource.Version)) {
                        modelDefinitionSource.Version = "1.0";
                    }
                    if (StringUtils.isNullOrEmpty(modelDefinitionTarget.Version)) {
                        modelDefinitionTarget.Version = "1.0";
                    }
                    
                    // Versions are compared as decimal numbers: target "1.5" and source "2.0"
                    // gives 1.5 >= 2.0 false, so the copy proceeds. A non-numeric Version throws
                    // NumberFormatException out of this method.
                    if (Double.valueOf(modelDefinitionTarget.Version) >= Double.valueOf(modelDefinitionSource.Version)) {
                        copy = false;
                    }
                } 
            }
        }
        
        
        if (copy) {
            CopyOption options[];
            // Both branches replace an existing target. Overwrite also copies attributes, so the
            // target keeps the source's timestamp.
            if (overwrite) {
                options = new CopyOption[]{StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.COPY_ATTRIBUTES
                };

            } else {
                options = new CopyOption[]{StandardCopyOption.REPLACE_EXISTING};
            }


            // retry a few times while the target is locked
            int times = 4;
            // The path is recorded before the copy attempt and is returned only if no exception
            // escapes.
            copied = target.getAbsolutePath();
            while(times > 0) {

                try{
                    Files.copy(source.toPath(), target.toPath(), options);
                    // Without overwrite, the target's modification time becomes now, so a later
                    // filesize comparison against the same source sees the target as newer.
                    if (!overwrite) {
                        FileTime time = FileTime.fromMillis(System.currentTimeMillis());
                        Files.setLastModifiedTime(target.toPath(), time);
                    }
                    times = 0;
                }catch(AccessDeniedException e){
                    // Each AccessDeniedException uses one of four attempts and waits one second,
                    // even after the last attempt, before rethrowing. Other IOExceptions propagate
                    // at once.
                    times--;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                    }

                    if (times == 0) {
                        throw e;
                    }
                }
            }     
        }
        
        return copied;
    }     
}
