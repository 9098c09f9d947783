package example;

import com.huawei.trans.hftp.FTU;
import com.huawei.trans.hftp.HFTP;
import com.huawei.trans.hftp.constants.HFTPTT;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Starts the HFTP bundle (this class's own jar) in an embedded Apache Felix, then runs one
 * transfer: UPLOAD|DOWNLOAD NEID SOURCE SINK [SOURCE SINK ...]
 */
public class HFTPExample {

    public static void main(String[] args) throws Exception {
        List<FTU> files = new ArrayList<FTU>();
        for (int i = 2; i + 1 < args.length; i += 2) {
            files.add(new FTU(args[i], args[i + 1], 0));
        }
        Framework framework = startFramework(
                new File(HFTPExample.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        try {
            HFTP hftp = new HFTP(Integer.parseInt(args[1]), files, HFTPTT.valueOf(args[0]));
            System.out.println("HFTP.execute() returned " + hftp.execute());
        } finally {
            framework.stop();
            framework.waitForStop(10000);
        }
    }

    /**
     * Starts Felix and has it start the bundle. The bundle shares the application's copy of the
     * com.huawei classes and SLF4J, so Activator.ctx set by Felix is the one the caller sees.
     */
    public static Framework startFramework(File bundle) throws Exception {
        Map<String, String> config = new HashMap<String, String>();
        config.put(Constants.FRAMEWORK_BOOTDELEGATION, "com.huawei,com.huawei.*");
        config.put(Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_APP);
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.slf4j;version=1.7.36");
        config.put(Constants.FRAMEWORK_STORAGE,
                new File(System.getProperty("java.io.tmpdir"), "hftp-felix-cache").getPath());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        framework.getBundleContext().installBundle(bundle.toURI().toString()).start();
        return framework;
    }
}
