/* Stand-in for the game's native security library (tersafe): loaded by ML_Android, nothing called. */
