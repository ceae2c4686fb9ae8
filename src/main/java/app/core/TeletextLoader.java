/*
 * Tails logcat for teletext lines, turns each into display text and a page number, and hands the
 * text to EpgController.runTask as "SUBTITLE_AVAILABLE". The run registers its start time as an id
 * in SubtitleHelper.pendingIds; once transferPending moves that id into activeIds the loop ends,
 * logcat is torn down and the id is removed.
 */
package app.core;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Task that reads teletext subtitles from logcat and publishes them
 * until its id is found in SubtitleHelper.activeIds.
 *
 */
public final class TeletextLoader implements Runnable
{
        public final Context appContext;

        public TeletextLoader(Context context)
        {
            this.appContext = context;
        }

        // Task runner
        @Override
        public final void run()
        {
            // The start time in milliseconds doubles as this run's stop id.
            long timestamp = System.currentTimeMillis();
            SubtitleHelper.pendingIds.add(timestamp);
            Context context = appContext;
            String currentSubtitleText = "";
            Process process;
            BufferedReader bufferedReader = null;
            int currentSubtitleTeletextPage = -1;
            CopyOnWriteArrayList<Integer> teletextPageList = new CopyOnWriteArrayList<>();
            process = null;
            try
            {
                EpgController.log("Start LogCat [Teletext Subtitles]", false, false, false);
                // clear logcat output
                try
                {
                    // Clears old logcat lines so they are not replayed; a failure here is ignored.
                    new ProcessBuilder().command(new String[] { "logcat", "-c" }).redirectErrorStream(true).start();
                }
                catch(Exception e){}
                // The filter keeps the TLX tag at verbose level and silences every other tag.
                process = Runtime.getRuntime().exec("logcat d TLX:V *:S");
                bufferedReader  = new BufferedReader(new InputStreamReader(process.getInputStream()));
                // This first read blocks until logcat prints a line.
                String line = bufferedReader.readLine();
                while(!SubtitleHelper.activeIds.contains(timestamp))
                {
                    if (line != null && line.contains("telx: ["))
                    {
                        // Reset so a line without a bracketed page counts as page -1 and is
                        // published unfiltered.
                        currentSubtitleTeletextPage = -1;
                        currentSubtitleText = line.substring(line.indexOf("telx: ["));
                        // Dropping one trailing '#' means a line whose only '#' is at the end
                        // skips the split.
                        if (currentSubtitleText.endsWith("#"))
                        {
                            currentSubtitleText = currentSubtitleText.substring(0,currentSubtitleText.length()-1);
                        }
                        // For example "telx: [150|1]Hello#World" yields rows "telx: [150|1]Hello"
                        // and "World", the text "telx: [150|1]Hello\nWorld", and after the bracket
                        // step page 150 with "Hello\nWorld".
                        if (currentSubtitleText.contains("#"))
                        {
                            String[] subtitleContent = currentSubtitleText.split("#");
                            currentSubtitleText = "";
                            String subt1 = "";
                            String subt2 = "";
                            // Blank pieces are skipped; further pieces after the second join row
                            // two with spaces.
                            for (String aSubtitleContent1 : subtitleContent)
                            {
                                if (aSubtitleContent1.trim().length() > 0)
                                {
                                    if (subt1.length() == 0)
                                    {
                                        subt1 = aSubtitleContent1;
                                    }
                                    else if (subt2.length() == 0)
                                    {
                                        subt2 = aSubtitleContent1;
                                    }
                                    else
                                    {
                                        subt2 = subt2 + " " + aSubtitleContent1;
                                    }
                                }
                            }
                            // Rows of one character are ignored, but a longer second row still
                            // brings the first row along.
                            if (subt1.length() > 1) currentSubtitleText = subt1;
                            if (subt2.length() > 1) currentSubtitleText = subt1 + "\n" + subt2;
                        }
                        if (currentSubtitleText.contains("]"))
                        {
                            if (currentSubtitleText.contains("["))
                            {
                                // A non-numeric page throws NumberFormatException, which ends the
                                // whole loop through the outer catch.
                                String page = currentSubtitleText.substring(currentSubtitleText.indexOf("[") + 1,
                                        currentSubtitleText.indexOf("]"));
                                if (page.contains("|"))
                                {
                                    currentSubtitleTeletextPage = Integer.parseInt(page.substring(0, page.indexOf("|")));
                                }
                                else
                                {
                                    currentSubtitleTeletextPage = Integer.parseInt(page);
                                }
                            }
                            currentSubtitleText = currentSubtitleText.substring(currentSubtitleText.indexOf("]") + 1);
                        }
                        if (currentSubtitleTeletextPage != -1 && !teletextPageList.contains(currentSubtitleTeletextPage))
                        {
                            teletextPageList.add(currentSubtitleTeletextPage);
                        }
                        // with several pages seen, publish only pages other than 153, and only once page 153 was seen
                        if (currentSubtitleTeletextPage != -1 && teletextPageList.size() != 1)
                        {
                            // The stop id is checked again so a line handled just after the stop
                            // request is not published.
                            if (teletextPageList.contains(153) && currentSubtitleTeletextPage != 153 && !SubtitleHelper.activeIds.contains(timestamp))
                            {
                                EpgController.getOrCreateInstance(context).runTask(currentSubtitleText, "SUBTITLE_AVAILABLE");
                            }
                        }
                        else
                        {
                            // Reached for lines without a page and while only one page has been
                            // seen.
                            EpgController.getOrCreateInstance(context).runTask(currentSubtitleText, "SUBTITLE_AVAILABLE");
                        }
                    }
                    // ready() keeps the loop from blocking, so a stop request is noticed while
                    // logcat is quiet; with no data the pass only re-checks the id.
                    if (bufferedReader.ready())
                    {
                        line = bufferedReader.readLine();
                    } else {
                        line = null;
                    }
                }
            }
            catch (Exception ex)
            {
                // Any exception, such as a failed exec or bad page, ends reading and is only
                // logged.
                EpgController.logException("Subtitle: Exception in extractTeletextSubtitlesFromLogCat", ex);
            }
            finally
            {
                try
                {
                    if (bufferedReader != null)
                    {
                        bufferedReader.close();
                    }
                    if (process != null)
                    {
                        process.destroy();
                    }
                }
                catch(Exception e)
                {
                    EpgController.logException("Subtitle: Exception in extractTeletextSubtitlesFromLogCat close", e);
                }
            }
            // Runs after cleanup, taking this run's id out of activeIds once it has served as the
            // stop signal.
            SubtitleHelper.activeIds.remove(timestamp);
        }

}
