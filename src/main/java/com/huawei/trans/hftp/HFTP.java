/*
 * Runs one transfer of a list of FTU entries against the node numbered targetID, either as an
 * upload or a download as chosen by the HFTPTT given at construction. The timeouts, the rate and
 * the HFS flag are stored by the setters and read only when execute runs, so they must be set
 * before that call. execute builds a fresh UPLoader or DownLoader, connects it through an
 * HFTPTarget, runs it and returns its code. abort reaches the processor kept by the last execute.
 */
package com.huawei.trans.hftp;

import com.huawei.trans.hftp.constants.HFTPTT;
import com.huawei.trans.hftp.error.HFTPException;
import com.huawei.trans.hftp.processor.DownLoader;
import com.huawei.trans.hftp.processor.UPLoader;
import com.huawei.trans.hftp.transport.transportfactory.HFTPTarget;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HFTP {

    private final Logger logger = LoggerFactory.getLogger(HFTP.class);
    
    private int targetID;
    
    private List<FTU> files = null;
    
    private HFTPTT transmissionType;
    
    /**
     * Seconds passed to UPLoader.execute when the direction is UPLOAD; defaults to 300.
     */
    private int uploadtimeout = 300;
    
    /**
     * Seconds passed to DownLoader.execute when the direction is DOWNLOAD; defaults to 30.
     */
    private int downloadtimeout = 30;
    
    /**
     * Seconds passed to connect for either direction; defaults to 10.
     */
    private int connectTimeout =10;
    
    /**
     * Applied only on the download path, where it goes to DownLoader.setRate.
     */
    private int rate = 0;
    
    /**
     * Replaced on each download execute and kept so abort can reach it; stays null until then.
     */
    private DownLoader downloader = null;
    
    private UPLoader uploader = null;
    
    /**
     * Read only on the upload path.
     */
    private boolean disableHFSFlag = false;
    
    public HFTP(int targetID, List<FTU> files, HFTPTT tt){
        this.targetID = targetID;
        this.files = files;
        this.transmissionType = tt;
    }
    
    /**
     * Returns the processor's own code: getErrorcode for an upload, getRetCode for a download. If
     * connect or the processor's execute throws, the exception propagates and the end line is not
     * logged.
     */
    public int execute() throws HFTPException{
        int retCode =0;
        switch (this.transmissionType) {
        case UPLOAD:
            /** invoke upload **/
            logger.info("HFTP UPLOAD BEGIN, NEID:"+this.targetID);
            uploader = new UPLoader(files);
            HFTPTarget hftpTarget = new HFTPTarget(targetID);
            // The flag is handed over before connecting, so the uploader has it for the whole
            // session.
            uploader.setDisableHFSFlag(disableHFSFlag);
            uploader.connect(hftpTarget,this.connectTimeout);
            uploader.execute(this.uploadtimeout);
            retCode = uploader.getErrorcode();
            logger.info("HFTP UPLOAD END, NEID:"+this.targetID+ "RETCODE:"+retCode);
            return retCode;
        case DOWNLOAD:
            /** invoke Download **/
            logger.info("HFTP DOWNLOAD BEGIN, NEID:"+this.targetID);
            downloader = new DownLoader(files);
            HFTPTarget hf = new HFTPTarget(targetID);
            downloader.connect(hf,this.connectTimeout);
            // The rate is set after the connection is made and before the transfer starts.
            downloader.setRate(rate);
            downloader.execute(this.downloadtimeout);
            retCode = downloader.getRetCode();
            logger.info("HFTP DOWNLOAD END, NEID:"+this.targetID+ "RETCODE:"+retCode);
            return retCode; 
        // Any other type performs no transfer and returns 0.
        default:
            return retCode;
        }
    }

    public int getUploadtimeout() {
        return uploadtimeout;
    }

    /**
     * unit sec;default value:300
     * @param uploadtimeout
     */
    public void setUploadtimeout(int uploadtimeout) {
       logger.info("HFTP UPLOAD TIMEOUT SET AS: "+ uploadtimeout);
        this.uploadtimeout = uploadtimeout;
    }

    public int getDownloadtimeout() {
        return downloadtimeout;
    }

    /**
     * unit sec;default value:30
     * @param downloadtimeout
     */
    public void setDownloadtimeout(int downloadtimeout) {
        logger.info("HFTP DOWNLOAD TIMEOUT SET AS: "+ downloadtimeout);
        this.downloadtimeout = downloadtimeout;
    }

    /**
     * set download rate
     * @param rate
     */
    public void setRate(int rate) {
        this.rate = rate;
    }
    
    /**
     * Stops the processor built by the last execute for the configured direction. If execute has
     * not run, the field is null and nothing happens. Returns 0 unless the processor's abort
     * throws.
     */
    public int abort() throws HFTPException{
        switch (this.transmissionType) {
        case UPLOAD:
           if(uploader != null){
               uploader.abort();
           }
           
           break;            
        case DOWNLOAD:     
           if(downloader != null){
               downloader.abort();
           }
           break;
       default:
           break;
        }
        
        return 0;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * unit sec;default value:10
     * @param connectTimeout
     */
    public void setConnectTimeout(int connectTimeout) {
        logger.info("HFTP CONNECT TIMEOUT SET AS: "+ connectTimeout);
        this.connectTimeout = connectTimeout;
    }

    public boolean isDisableHFSFlag() {
        return disableHFSFlag;
    }

    public void setDisableHFSFlag(boolean disableHFSFlag) {
        this.disableHFSFlag = disableHFSFlag;
    }
    
}
