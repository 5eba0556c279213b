/*
 * Stand-in for the native libraries liquidfun and liquidfun_jni (the liquidfun particle engine
 * and its JNI bindings). The build compiles this file into libliquidfun.so and
 * libliquidfun_jni.so, so that System.loadLibrary in MainActivity.onCreate succeeds. The Java
 * stand-ins in com.google.fpl.liquidfunpaint call no native method, so nothing is exported.
 */
