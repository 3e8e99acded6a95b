package expo.modules.apkbuilder

data class ErroCompilacao(val arquivo: String, val linha: Int, val mensagem: String)
