package app.level

/** An item of a level listing; the keys of LevelTable.levels are items too. */
interface LevelItem

/** A listed entry, the kind of item a FilterSequence yields. */
class LevelEntry : LevelItem

object LevelKeyA : LevelItem

object LevelKeyB : LevelItem

object LevelKeyC : LevelItem

object LevelKeyD : LevelItem

object LevelKeyE : LevelItem
