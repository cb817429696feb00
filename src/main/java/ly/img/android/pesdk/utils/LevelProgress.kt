package ly.img.android.pesdk.utils

/**
 * Progress over levels of work: level 0 to 10 fill 0 to 1, each with its own steps. It never goes back
 * until [reset].
 */
class LevelProgress {
  @Volatile
  var progressF = 0f
    private set

  @Synchronized
  fun setLevelProgress(level: Int, stepCount: Long, step: Long) {
    val inLevel = if (stepCount > 0) step.toFloat() / stepCount else 0f
    // Level 3 at step 5 of 10 gives (3 + 0.5) / 10 = 0.35. A value below the current one is
    // ignored, and a stepCount of 0 counts as the level's start.
    progressF = maxOf(progressF, ((level + inLevel) / LEVEL_COUNT).coerceIn(0f, 1f))
  }

  fun reset() {
    progressF = 0f
  }

  private companion object {
    const val LEVEL_COUNT = 10
  }
}
