/*
 * Holds text metadata for one media entry. It picks the title to display by fallback and strips
 * two control characters from titles set through setTitle.
 */
package app.player;

public final class MediaTitles {
   public String description;
   public String genre;
   public String secondaryTitle;
   public String subtitle;
   public String title;
   public String originalTitle;
   public String year;
   public String duration;
   public String url;
   public String streamType;
   public String logo;
   public String epgUrl;
   public String tvgUrl;
   public String tvgName;
   public String group;

   /**
    * Returns the first field that is non-null and not blank after trimming, checked in the order
    * title, secondaryTitle, originalTitle. If none qualifies it returns "". For example, a title
    * of "  " with secondaryTitle "News" gives "News".
    */
   public final String getDisplayTitle() {
      if(this.title != null && this.title.trim().length() > 0) {
         return this.title;
      } else if(this.secondaryTitle != null && this.secondaryTitle.trim().length() > 0) {
         return this.secondaryTitle;
      } else {
         return this.originalTitle != null && this.originalTitle.trim().length() > 0 ? this.originalTitle : "";
      }
   }

   /**
    * Null is stored unchanged. Assigning the public title field directly skips the stripping.
    */
   public final void setTitle(String title) {
      if(title != null) {
         // Removes every U+0086 and U+0087 character, wherever it occurs in the string.
         title = title.replace("\u0086", "").replace("\u0087", "");
      }

      this.title = title;
   }
}
