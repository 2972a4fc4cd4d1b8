/*
 * Starts a native process, feeds it command lines on standard input and reads back its standard
 * output and error as text. Both constructors start the process and wrap its three streams.
 * execute writes the commands and, with waitAfter, drains both outputs and waits for the process
 * to exit. The read methods take whatever the streams hold at that moment: the live pipes, or the
 * buffered copies after a waited execute. destroy ends the process and closes the streams.
 */
package com.galravo.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ExecProcess {

    private Process process = null;
    private DataOutputStream dos = null;
    private DataInputStream dis = null;
    private DataInputStream des = null;

    /**
     * Runtime.exec splits the single string into words, so arguments that contain spaces need the
     * array form.
     */
    public ExecProcess(String cmd) throws IOException, InterruptedException {
        process = Runtime.getRuntime().exec(cmd);
        prepare();
    }

    public ExecProcess(String[] arg) throws IOException {
        process = Runtime.getRuntime().exec(arg);
        prepare();
    }

    public void waitFor() throws InterruptedException {
        process.waitFor();
    }

    private void prepare() {
        this.dos = new DataOutputStream(process.getOutputStream());
        this.dis = new DataInputStream(process.getInputStream());
        this.des = new DataInputStream(process.getErrorStream());
    }

    public void execute(String[] commands) throws IOException, InterruptedException {
        execute(commands, true);
    }

    public void execute(String[] commands, final boolean waitAfter) throws IOException, InterruptedException {
        for (final String tmpCmd : commands) {
            // Each command is sent as one line ending in a newline and flushed at once, so it
            // reaches the process before the next one is written.
            dos.writeBytes(tmpCmd + '\n');
            dos.flush();
        }
        // waitFor blocks until the process ends, so the commands must make it exit. Both outputs
        // are read into memory meanwhile, so a full pipe cannot stop the process; the read methods
        // then return what was kept.
        if (waitAfter) {
            final ByteArrayOutputStream err = new ByteArrayOutputStream();
            final Thread errReader = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        FileUtils.copyStreams(des, err);
                    } catch (IOException ex) {
                    }
                }
            });
            errReader.start();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileUtils.copyStreams(dis, out);
            process.waitFor();
            errReader.join();
            // copyStreams closes the pipes it drains, so the fields are replaced with in-memory
            // streams over the kept output.
            dis = new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
            des = new DataInputStream(new ByteArrayInputStream(err.toByteArray()));
        }
    }

    public String readResultStream() throws IOException {
        return readResultStream(40);
    }

    /**
     * Polls every 50 ms until output is available, up to maxWaiteStepCount times, so the default
     * of 40 waits at most about two seconds. It then reads lines only while available reports
     * data, so output that arrives later is left for the next call. Each line gets a newline,
     * including the last one.
     */
    public String readResultStream(int maxWaiteStepCount) throws IOException {
        final StringBuilder resp = new StringBuilder();
        int waiteStepCount = 0;

        while (dis.available() == 0 && waiteStepCount < maxWaiteStepCount) {
            waiteStepCount += 1;
            try {
                Thread.sleep(50);
            } catch (Exception ex) {
            }
        }

        while (dis.available() > 0) {
            resp.append(dis.readLine());
            resp.append("\n");
        }

        return resp.toString();
    }

    /**
     * Unlike readResultStream, this does not wait, and it returns an empty string when nothing is
     * available.
     */
    public String readErrorStream() throws IOException {
        StringBuilder err = new StringBuilder();
        while (des.available() > 0) {
            err.append(des.readLine());
            err.append("\n");
        }
        return err.toString();
    }

    /**
     * Each field is nulled after its step, so a second call does nothing.
     */
    public void destroy() {
        if (process != null) {
            try {
                process.destroy();
            } catch (Exception ex) {
            } finally {
                process = null;
            }
        }
        if (des != null) {
            try {
                des.close();
            } catch (Exception ex) {
            } finally {
                des = null;
            }
        }
        if (dis != null) {
            try {
                dis.close();
            } catch (Exception ex) {
            } finally {
                dis = null;
            }
        }
        if (dos != null) {
            try {
                dos.close();
            } catch (Exception ex) {
            } finally {
                dos = null;
            }
        }
    }
}
