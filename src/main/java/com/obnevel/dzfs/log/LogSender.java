/*
 * Sends structured log records to an HTTP server and keeps failed ones in a small text file for a
 * later retry. SendLog builds each record on the log executor: the template for the log type turns
 * client details plus extra fields into a body, which is wrapped with version and project headers
 * in a one-element JSON array and posted gzip-compressed. A failed post adds the record to the
 * in-memory list and rewrites the file. initPath reloads that file into the list and queues a pass
 * that reposts each entry, dropping those that succeed, with list and file access locked on the
 * singleton.
 */
package com.obnevel.dzfs.log;

import com.obnevel.dzfs.log.template.BILogTemplate;
import com.obnevel.dzfs.log.template.CrashLogTemplate;
import com.obnevel.dzfs.log.template.PatchFailLogTemplate;
import com.obnevel.dzfs.log.template.PatchSuccessLogTemplate;
import com.obnevel.json.JSONArray;
import com.obnevel.json.JSONObject;
import com.obnevel.phoneInfo.PhoneInfo;
import com.obnevel.utils.JsonUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang3.StringUtils;

public class LogSender {
    private static LogSender instance = new LogSender();
    private String logServerAddress = "";
    private String path = "dzfs_log";
    private String fileName = "log.txt";
    /**
     * Pending serialized records, one per file line; save and readFile both keep it free of
     * duplicates, and it is guarded by this object's lock.
     */
    private ArrayList<String> list = new ArrayList<String>();
    /**
     * Cap applied only when reading the file: readFile keeps the newest log_limit minus one lines,
     * 19 with the default.
     */
    private int log_limit = 20;
    private ClientInfo clientInfo;
    private String versions;
    private String project;
    /**
     * Filled in the constructor with one template for each of the three log types; SendLog picks
     * the template from here.
     */
    private Map<eBILogType, BILogTemplate> templateMap = new HashMap<>();

    private LogSender(){
        templateMap.put(eBILogType.CrashLog, new CrashLogTemplate());
        templateMap.put(eBILogType.PatchFinish, new PatchSuccessLogTemplate());
        templateMap.put(eBILogType.PatchFail, new PatchFailLogTemplate());
    }

    public static LogSender getInstance(){
        return instance;
    }

    public void initLogServerAddress(String url){
        logServerAddress = url;
    }

    /**
     * Example: channelId "1" and accountId "42" give regChannelId_uid "1_42"; it stays unset if
     * either is empty. The client IP always comes from PhoneInfo, replacing any value in the JSON.
     */
    public void initClientInfo(String strClientInfo){
        clientInfo = JsonUtil.readValue(strClientInfo,ClientInfo.class);
        if(!StringUtils.isEmpty(clientInfo.getChannelId()) && !StringUtils.isEmpty(clientInfo.getAccountId())){
            clientInfo.setRegChannelId_uid(clientInfo.getChannelId() + "_" + clientInfo.getAccountId());
        }
        String phoneIP = PhoneInfo.getSingleton().getPhoneIP();
        clientInfo.setClientIp(phoneIP);
    }

    /**
     * Reloading from the new directory replaces the pending list, so records saved under an
     * earlier path are no longer retried.
     */
    public void initPath(String value){
        path = value;
        CheckUnsendLogAndSend();
    }

    public void initClientInfo(String versions, String project){
        this.versions = versions;
        this.project = project;
    }

    /**
     * Builds and posts on the log executor, so the call returns before the post is made.
     */
    public void SendLog(final eBILogType logType, final Map<String, String> otherInfo){
        Runnable task = new Runnable() {
            @Override
            public void run() {
                BILogTemplate bILogTemplate = templateMap.get(logType);
                Map<String, String> fullOtherInfo = new HashMap<>();
                if(bILogTemplate!=null){
                    long logTime = System.currentTimeMillis();
                    // The caller's map is reused, not copied, so it gains the logTime entry; a
                    // null map is replaced by an empty one.
                    fullOtherInfo = otherInfo;
                    if(fullOtherInfo == null){
                        fullOtherInfo = new HashMap<>();
                    }
                    fullOtherInfo.put("logTime", getDateTimeFormatString(logTime,"yyyy-MM-dd HH:mm:ss"));
                }
                String logInfo = null;
                try {
                    // For a type with no template this call throws, the exception is printed and
                    // logInfo is still null, so nothing is saved.
                    String body = bILogTemplate.build(clientInfo, fullOtherInfo);

                    JSONObject headJo = new JSONObject();
                    headJo.put("versions",versions);
                    headJo.put("project",project);

                    JSONObject logJo = new JSONObject();
                    logJo.put("headers",headJo);
                    logJo.put("body",body);
                    JSONArray jsonArr = new JSONArray();
                    jsonArr.put(logJo);

                    // The body is the template output stored as a string value inside the object,
                    // not as a nested JSON object.
                    logInfo = jsonArr.toString();
                    boolean bSend = requestHttpPost(logInfo);
                    // Clearing logInfo is what keeps a sent record out of the retry file; if the
                    // post fails, the serialized text is saved below.
                    if(bSend == true){
                        logInfo = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(logInfo!=null){
                    save(logInfo);
                }
            }
        };
        LogExecutor.getInstance().submit(task);
    }

    /**
     * Formats in the default locale and time zone with second precision for the pattern SendLog
     * passes; a new formatter per call means concurrent callers share none.
     */
    public String getDateTimeFormatString(long time, String format){
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        return dateFormat.format(cal.getTime());
    }

    /**
     * Returns true only when the server replies with an empty body; connection errors, timeouts,
     * error statuses and any non-empty reply return false so the caller keeps the record.
     */
    public boolean requestHttpPost(String logInfo ) {
        boolean bSend = false;
        HttpURLConnection con = null;
        try {
            byte[] content = logInfo.getBytes();
            boolean useGzip = true;
            URL url = new URL(logServerAddress);
            con = (HttpURLConnection)url.openConnection();
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setConnectTimeout(2000);
            con.setReadTimeout(5000);
            con.setRequestMethod("POST");
            // useGzip is always true, so the request body is always gzip-compressed.
            if (useGzip) {
                con.setRequestProperty("Accept-Encoding", "gzip");
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                GZIPOutputStream gos = new GZIPOutputStream(baos);
                gos.write(content, 0, content.length);
                gos.close();
                content = baos.toByteArray();
                baos.flush();
                baos.close();
            }

            con.connect();
            OutputStream os = con.getOutputStream();
            os.write(content);
            os.flush();
            os.close();
            // For an HTTP error status this throws, and the catch turns that into false.
            InputStream is = con.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder responseTxt = new StringBuilder();
            String line = "";
            while ((line = reader.readLine()) != null) {
                responseTxt.append(line);
            }
            reader.close();
            String strResult = responseTxt.toString();
            if(strResult != null && strResult.equals("")){
                bSend = true;
            }
        } catch (Exception e) {
            bSend = false;
            e.printStackTrace();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return bSend;
    }

    /**
     * Adds a record only if the same text is not already pending, then rewrites the whole file;
     * repeated failures of identical text are stored once.
     */
    public synchronized void save(String logInfo) {
        try {
            File file = new File(path + File.separator + fileName);
            if (!file.exists()) {
                createNewFile();
            }
            if(list!=null && !list.contains(logInfo)){
                list.add(logInfo);
                save(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the file with one entry per line and no trailing newline, which matches how
     * readFile splits it. Write errors are printed.
     */
    private synchronized void save(File file) {
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
            int count = 0;
            for(String str:list){
                bw.write(str);
                count++;
                if(count < list.size()){
                    bw.newLine();
                }
            }
            bw.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the list with the file's distinct lines, then trims from the oldest end. Example:
     * 25 distinct lines leave the last 19, since removal begins at the 20th line counted back from
     * the end.
     */
    public synchronized void readFile() {
        BufferedReader reader = null;
        try {
            list.clear();
            File file = new File(path + File.separator + fileName);
            if(!file.exists()){
                return;
            }
            reader = new BufferedReader(new FileReader(file));
            String tempString = null;
            while ((tempString = reader.readLine()) != null) {
                if(!list.contains(tempString)){
                    list.add(tempString);
                }
            }
            int count = 0;
            for(int i = list.size()-1; i >= 0;i--){
                count++;
                if(count>=log_limit){
                    list.remove(i);
                }
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void CheckUnsendLogAndSend(){
        readFile();
        sendUnsendLog();
    }

    public void createNewFile(){
        try {
            checkDirectoryAndCreate(path);
            File file = new File(path + File.separator + fileName);
            file.createNewFile();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recurses to the parent before mkdir, so missing ancestors are created from the root down; an
     * existing directory ends the recursion.
     */
    public void checkDirectoryAndCreate(String path) throws IOException{
        File destDir = new File(path);
        if (!destDir.exists()) {
            File parent = destDir.getParentFile();
            if(parent!=null){
                checkDirectoryAndCreate(parent.getAbsolutePath());
            }
            destDir.mkdir();
        }
    }

    /**
     * Works on the list as it stands when the task runs and holds the lock for the whole pass,
     * network calls included.
     */
    public void sendUnsendLog(){
        Runnable task = new Runnable() {
            @Override
            public void run() {
                synchronized (LogSender.this) {
                    // Walking backwards lets remove(i) drop a sent record without shifting entries
                    // still to be visited.
                    for(int i=list.size()-1; i>=0; i--){
                        String temp = list.get(i);
                        boolean result = requestHttpPost(temp);
                        if(result == true){
                            list.remove(i);
                        }
                    }
                    // The file is rewritten with whatever is still unsent, even when nothing
                    // changed.
                    File file = new File(path + File.separator + fileName);
                    save(file);
                }
            }
        };
        LogExecutor.getInstance().submit(task);
    }
}
