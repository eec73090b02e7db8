// Build step: rewrites support-library AARs (android.support.*) to androidx with the served jetifier-processor.
// Usage: java -cp <jetifier jars> build/Jetify.java <in.aar> <out.aar> [<in.aar> <out.aar> ...]
import com.android.tools.build.jetifier.core.config.Config;
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class Jetify {
    public static void main(String[] args) {
        // Loads the processor's default config, which supplies the rules the processor applies
        // when it rewrites archives.
        Config cfg = ConfigParser.INSTANCE.loadDefaultConfig();
        // The five false flags and the null argument are passed by position; KEEP_PREVIOUS keeps
        // the timestamps the archive entries already have instead of setting new ones.
        Processor processor = Processor.Companion.createProcessor4(cfg, false, false, false, false, false, null,
                TimestampsPolicy.Companion.getKEEP_PREVIOUS());
        Set<FileMapping> files = new HashSet<>();
        // Arguments are read as input/output pairs, so an odd count leaves the last argument
        // unused; for example, 3 arguments give a single mapping from args[0] to args[1].
        for (int i = 0; i + 1 < args.length; i += 2) {
            files.add(new FileMapping(new File(args[i]), new File(args[i + 1])));
        }
        processor.transform2(files, false, false);
    }
}
