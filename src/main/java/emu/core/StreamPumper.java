package emu.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * StreamPumper copies the lines of an input stream either to a writer or, prefixed with a name, to standard output.
 */
public class StreamPumper extends Thread {

    /** The stream */
    InputStream stream;
    /** Identifier */
    String name;
    /** Output file */
    Writer output;

    public StreamPumper() {
    }

    public StreamPumper(InputStream stream, String name) {
        this(stream, name, null);
    }

    /**
     * Constructs StreamPumper for a given input stream and text output file.
     *
     * @param stream Input stream
     * @param name Name
     * @param writer Output file
     */
    public StreamPumper(InputStream stream, String name, Writer writer) {
        this.stream = stream;
        this.name = name;
        this.output = writer;
    }

    /**
     * Copies lines until the stream ends.
     */
    public void run() {
        try {
            PrintWriter pwriter = null;

            if (output != null) {
                pwriter = new PrintWriter(output);
            }

            // Read all lines from stream and echo to stdout or to file.
            BufferedReader breader = new BufferedReader(new InputStreamReader(stream));

            String line = null;

            while ((line = breader.readLine()) != null) {
                if (pwriter != null) {
                    pwriter.println(line);
                } else {
                    System.out.println(name + ">" + line);
                }
            }

            // Flush output
            if (pwriter != null) {
                pwriter.flush();
            }

        } catch (IOException ioex) {
            ioex.printStackTrace();
        }
    }
}
