package parcel;

import android.os.Bundle;
import android.os.Parcel;

import com.google.android.exoplayer2.util.BundleableUtil;

import de.zenrotec.dreamepg.premium.R;

import java.util.ArrayList;
import java.util.List;

public final class BundleSerializer {

  public static final int[] pageIndicatorAttrs = {
      R.attr.animationDuration,
      R.attr.currentPageIndicatorColor,
      R.attr.dotDiameter,
      R.attr.dotGap,
      R.attr.pageIndicatorColor
  };

  public static final byte[] magicBytes = {-3, 55, 122, 88, 90, 0};
  public static final byte[] keyBytes = {89, 90};

  /**
   * Wraps the bundles in one Bundle under key "c" and returns the marshalled Parcel bytes.
   */
  public static byte[] serializeBundles(List bundles) {
    ArrayList bundlesList = BundleableUtil.toBundleArrayList(bundles);
    Bundle parcelBundle = new Bundle();
    parcelBundle.putParcelableArrayList("c", bundlesList);
    Parcel parcel = Parcel.obtain();
    parcel.writeBundle(parcelBundle);
    byte[] data = parcel.marshall();
    // The parcel is recycled only after marshall has returned its data.
    parcel.recycle();
    return data;
  }
}
