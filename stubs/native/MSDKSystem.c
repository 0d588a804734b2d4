/* Stand-in for the sign-in SDK's native library (MSDKSystem): loaded by ML_Android, nothing called. */
