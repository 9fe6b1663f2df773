/*
 * Builds the type scale as composable getters that create a fresh TextStyle on each read, taking
 * the font family from composition locals, so they work only inside composition and follow
 * whichever families are provided there. Serif styles serve headings and reading text, sans styles
 * compact labels.
 */
package com.welrorel.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Échelle typographique du design system.
// Les familles viennent des CompositionLocal LocalBmSerif / LocalBmSans.
object BmType {
  val title: TextStyle
    @Composable get() = TextStyle(fontFamily = LocalBmSerif.current, fontWeight = FontWeight.W400, fontSize = 34.sp, lineHeight = 38.sp)

  val h2: TextStyle
    @Composable get() = TextStyle(fontFamily = LocalBmSerif.current, fontWeight = FontWeight.W400, fontSize = 26.sp, lineHeight = 32.sp)

  val h3: TextStyle
    @Composable get() = TextStyle(fontFamily = LocalBmSerif.current, fontWeight = FontWeight.W400, fontSize = 20.sp, lineHeight = 26.sp)

  /**
   * 17sp on 28sp lines is about 1.65 spacing, far looser than title's 38/34, about 1.12.
   */
  val body: TextStyle
    @Composable get() = TextStyle(fontFamily = LocalBmSerif.current, fontWeight = FontWeight.W400, fontSize = 17.sp, lineHeight = 28.sp)

  /**
   * Weight is left unspecified, unlike the other serif styles.
   */
  val lead: TextStyle
    @Composable get() = TextStyle(fontFamily = LocalBmSerif.current, fontStyle = FontStyle.Italic, fontSize = 18.sp, lineHeight = 26.sp)

  /**
   * No lineHeight, so ui and small keep unspecified line spacing.
   */
  val ui: TextStyle
    @Composable get() = TextStyle(fontFamily = LocalBmSans.current, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, letterSpacing = 0.2.sp)

  val small: TextStyle
    @Composable get() = TextStyle(fontFamily = LocalBmSans.current, fontWeight = FontWeight.SemiBold, fontSize = 12.sp, letterSpacing = 0.2.sp)

  val dock: TextStyle
    @Composable get() = TextStyle(fontFamily = LocalBmSans.current, fontWeight = FontWeight.Bold, fontSize = 10.sp, letterSpacing = 0.1.sp, lineHeight = 12.sp)
}
