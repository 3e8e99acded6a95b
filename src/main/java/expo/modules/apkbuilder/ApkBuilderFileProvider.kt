package expo.modules.apkbuilder

import androidx.core.content.FileProvider

/**
 * FileProvider próprio do módulo, como classe distinta do `androidx.core.content.FileProvider`.
 */
class ApkBuilderFileProvider : FileProvider()
