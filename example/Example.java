import java.io.File;
import java.net.URL;

import es.zensavia.transport.updater.a.UpdateConfig;
import es.zensavia.transport.updater.util.PartialDownload;
import es.zensavia.transport.updater.util.UpdaterUtil;

/**
 * What a calling program writes: the update descriptor's address, fetched into the file named
 * on the command line.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        UpdateConfig config = new UpdateConfig();
        config.setProxy("localhost:8443");

        String address = UpdaterUtil.resolve(config);
        System.out.println("descriptor: " + address);

        // args[0] must name the file to save into; with no argument this throws before anything is
        // fetched or saved.
        new PartialDownload(new URL(address), new File(args[0])).download();
        System.out.println("saved in " + args[0]);
    }
}
