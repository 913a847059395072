/*
 * Maps five level keys to integer levels from 0 to 2.
 */
package app.level

object LevelTable {

    val levels = mapOf(
        LevelKeyA to 0,
        LevelKeyB to 0,
        LevelKeyC to 1,
        LevelKeyD to 1,
        LevelKeyE to 2
    )
}
