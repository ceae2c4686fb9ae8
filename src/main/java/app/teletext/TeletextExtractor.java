package app.teletext;

import app.player.PlayerListener;
import app.player.VideoPlayerBase;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reads teletext rows tagged TLX from logcat and assembles them into pages in TeletextState until
 * this thread's id is cancelled.
 */
public final class TeletextExtractor implements Runnable {

  public final PlayerListener logger;

  public TeletextExtractor(VideoPlayerBase vb) {
    logger = vb;

  }

  @Override
  public void run() {

    // The start time in milliseconds serves as the id used for cancellation.
    long threadId = System.currentTimeMillis();


    logger.onSubtitle("Teletext: Thread Started thread id " + threadId);
    TeletextState.activeThreads.add(threadId);

    PlayerListener logger = this.logger;
    List<TeletextPage> pages = new CopyOnWriteArrayList<TeletextPage>();

    Process p = null;
    BufferedReader in = null;

    String line = null;
    String lastLine = "";
    String shortLine = null;

    try {

      // Clear log first
      try {
        ProcessBuilder processBuilder = new ProcessBuilder();
        // Clearing first keeps rows from earlier runs out of the read. A failure here is ignored.
        processBuilder.command("logcat", "-c").redirectErrorStream(true);
        processBuilder.start();
      } catch (Exception e) {
        // no way to clear the log
      }

      p = Runtime.getRuntime().exec("logcat d TLX:V *:S");
      in = new BufferedReader(new InputStreamReader(p.getInputStream()));
      line = in.readLine();

      // Loops until cancelled, even when nothing is pending. line is null between reads.
      while ((!TeletextState.cancelledThreads.contains(threadId))) {

        if (line != null && line.contains("telx-row: [")) {

          // The first 14 characters hold the logcat timestamp
          if (TeletextState.lastTimestamp != null
              && line.substring(0, 14).compareTo(TeletextState.lastTimestamp) <= 0) {

            logger.onSubtitle("Teletext: Ignoring line because older: " + line);
          } else {

            shortLine = line.substring(line.indexOf("telx-row: ["));
            Integer pageNumber = null;
            Integer rowIndex = null;

            String tmpVal = null;

            if (shortLine.contains("]")) {

              // Bracket content holds page code, magazine and row separated by |
              if ((shortLine.contains("["))) {

                tmpVal = shortLine.substring(shortLine.indexOf("[") + 1, shortLine.indexOf("]"));

                if (tmpVal.contains("|")) {
                  String pageCode = tmpVal.substring(0, tmpVal.indexOf("|"));
                  tmpVal = tmpVal.substring(tmpVal.indexOf("|") + 1);

                  String hex = null;
                  if (tmpVal.contains("|")) {
                    hex = tmpVal.substring(tmpVal.indexOf("|") + 1);
                    // The row number is decimal. A non-numeric value throws, and the outer catch
                    // ends the thread.
                    rowIndex = Integer.valueOf(hex);

                    tmpVal = tmpVal.substring(0, tmpVal.indexOf("|"));
                  }

                  // Magazine and page code become, for example, "1|35", which parsePageNumber
                  // turns into 123.
                  pageNumber = TeletextState.parsePageNumber(tmpVal + "|" + pageCode);
                }
              }
              shortLine = shortLine.substring(shortLine.indexOf("]") + 1);

            }

            if (pageNumber != null && rowIndex != null) {

              // Both maps key pages by the page number as a string.
              if (!TeletextState.pendingPages.containsKey(String.valueOf(pageNumber))) {
                TeletextState.pendingPages.put(String.valueOf(pageNumber), new TeletextPage(pageNumber));
              }

              TeletextPage page = (TeletextPage) TeletextState.pendingPages.get(String.valueOf(pageNumber));
              // A page holds rows 0 to 24, so a higher row index throws and ends the thread.
              page.lines[rowIndex] = shortLine;

              // Row 23 completes the page
              if (rowIndex == 23) {

                // Keep the page only if more than 3 lines have content
                TeletextPage p1 = (TeletextPage) TeletextState.pendingPages.get(String.valueOf(pageNumber));
                int count = 0;
                for (String pageline : p1.lines) {
                  if (pageline != null && pageline.trim().length() > 0) {
                    count++;
                  }
                }

                if (count > 3) {
                  TeletextState.pages.put(String.valueOf(pageNumber), p1);
                  // A page with too few lines stays pending and can complete on a later row 23.
                  TeletextState.pendingPages.remove(String.valueOf(pageNumber));

                  logger.onProgress(pageNumber);
                } else {
                  logger.onSubtitle("Teletext: Ignoring page with < 4 valid lines " + pageNumber);
                }
              }

            }
          }
          lastLine = line;

        }

        // ready() avoids blocking, so the cancel check is reached again.
        if (in.ready()) {
          line = in.readLine();
        } else {
          line = null;
        }

      }

      // The saved timestamp lets the next thread skip rows it has already processed.
      if (lastLine.length() > 14) {
        TeletextState.lastTimestamp = lastLine.substring(0, 14);
      }

    } catch (Exception e) {
      logger.error("Teletext: Exception in extractTeletext 1 " + e.getMessage());
    } finally {
      try {
        if (in != null) {
          in.close();
        }

        if (p != null) {
          p.destroy();
        }

      } catch (Exception e) {
        logger.error("Teletext: Exception in extractTeletext 2 " + e.getMessage());
      }
    }

    logger.onSubtitle("Teletext: Thread Finished thread id " + threadId);
    // The thread removes its own id so the cancel list does not grow.
    TeletextState.cancelledThreads.remove(Long.valueOf(threadId));
  }
}
