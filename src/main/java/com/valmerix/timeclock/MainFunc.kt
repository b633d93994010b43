package com.valmerix.timeclock

object MainFunc {

  /**
   * Input is reduced mod 400 and written as hundreds, tens and units letters. For example, 123
   * appends index 0 of each of the three lists. Zero, negative or a multiple of 400 gives "--".
   */
  fun FormatHebrew (_num: Int) : String {
    var number = _num;
    if (number % 400 <= 0) {
      return "--"
    }
    val sb = StringBuilder(1514)
    // Check if number bigger than 400 year
    number %= 400
    // Even position
    if (number >= 100) {
      val KufTav = listOf<String>("ק", "ר", "ש")
      // 100..399 map to index 0..2.
      val inde: Int = number / 100 - 1
      sb.append(KufTav.get(inde))
      number %= 100
    }
    // Special formatting
    when (number) {
      // 15 and 16 use a fixed two-letter form instead of ten plus five or six, and end the number
      // here.
      15 -> {
        sb.append("טו")
        return sb.toString()
      }
      16 -> {
        sb.append("טז")
        return sb.toString()
      }
    }
    // Even position
    if (number >= 10) {
      val YudKuf = listOf<String>("י", "כ", "ל", "מ", "נ", "ס", "ע", "פ", "צ", "י")
      val inde: Int = number/10-1
      sb.append(YudKuf.get(inde))

      number %= 10
    }
    // Even position
    if (number > 0) {
      val AlefYud = listOf<String>("א", "ב", "ג", "ד", "ה", "ו", "ז", "ח", "ט")
      val inde: Int = number-1
      sb.append(AlefYud.get(inde))
    }
    return sb.toString()
  }

}
