/*
 * Static helper that wraps a locale list in a new LocaleSpan for styling text.
 */
package unnamed;

import android.os.LocaleList;
import android.text.style.LocaleSpan;

public abstract class LocaleSpans {
  public static LocaleSpan newLocaleSpan(LocaleList locales) {
    return new LocaleSpan(locales);
  }
}
