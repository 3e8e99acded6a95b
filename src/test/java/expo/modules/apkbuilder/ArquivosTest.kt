package expo.modules.apkbuilder

import expo.modules.kotlin.Promise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.FileNotFoundException

@RunWith(RobolectricTestRunner::class)
class ArquivosTest {
  @get:Rule val tmp = TemporaryFolder()
  private val h = Hospedeiro(ApkBuilderModule())
  /**
   * Writes a text file under the temp root, creating its parent folders first, and returns the
   * File so tests can use its path or set its timestamp.
   */
  private fun arquivo(caminho: String, texto: String) = File(tmp.root, caminho).apply { parentFile.mkdirs(); writeText(texto) }

  @Test fun criarPastaECriarPastas() {
    assertEquals(true, h.chamar("criarPasta", "file://${tmp.root}/a/b"))
    assertEquals(true, h.chamar("criarPasta", "${tmp.root}/a/b"))
    assertTrue(File(tmp.root, "a/b").isDirectory)
    // Three names are given but 2 is expected, because a already exists from the lines above.
    assertEquals(2, h.chamar("criarPastas", "file://${tmp.root}", listOf("a", "c/d", "e")))
    assertTrue(File(tmp.root, "c/d").isDirectory && File(tmp.root, "e").isDirectory)
  }

  @Test fun copiarArquivoSobrescreveECriaPastas() {
    val de = arquivo("de.txt", "novo")
    arquivo("x/para.txt", "antigo conteúdo")
    // The bytes copied come back as a Double: "novo" is 4 bytes, and the longer old content must
    // be fully replaced, with no leftover tail.
    assertEquals(4.0, h.chamar("copiarArquivo", "file://$de", "${tmp.root}/x/para.txt"))
    assertEquals("novo", File(tmp.root, "x/para.txt").readText())
    // The missing y/z parent folders are expected to be created.
    assertEquals(4.0, h.chamar("copiarArquivo", "$de", "${tmp.root}/y/z/para.txt"))
    assertThrows<FileNotFoundException> { h.chamar("copiarArquivo", "${tmp.root}/falta.txt", "${tmp.root}/q.txt") }
  }

  @Test fun copiarSobrescrevendoCopiaPastaInteira() {
    arquivo("de/a.txt", "A"); arquivo("de/sub/b.txt", "B"); arquivo("para/a.txt", "velho"); arquivo("para/fica.txt", "F")
    assertEquals(true, h.chamar("copiarSobrescrevendo", "file://${tmp.root}/de", "${tmp.root}/para"))
    // fica.txt, which is absent from the source, survives, so the copy merges into the target
    // rather than replacing the folder.
    assertEquals(listOf("A", "B", "F"), listOf("a.txt", "sub/b.txt", "fica.txt").map { File(tmp.root, "para/$it").readText() })
    assertThrows<NoSuchFileException> { h.chamar("copiarSobrescrevendo", "${tmp.root}/falta", "${tmp.root}/para") }
  }

  @Test fun copiarSequencialSegueAOrdem() {
    arquivo("de/b.txt", "B"); arquivo("de/p/a.txt", "A"); arquivo("de/c.txt", "fora da lista")
    // The list is newline-separated, and its trailing newline must not count as an entry: two
    // names give 2, and c.txt, which is not listed, is not copied.
    assertEquals(2, h.chamar("copiarSequencial", "${tmp.root}/de", "file://${tmp.root}/para", "b.txt\np/a.txt\n"))
    assertEquals("A", File(tmp.root, "para/p/a.txt").readText())
    assertFalse(File(tmp.root, "para/c.txt").exists())
    assertThrows<FileNotFoundException> { h.chamar("copiarSequencial", "${tmp.root}/de", "${tmp.root}/para", "falta.txt") }
  }

  @Test fun espelharProjetoCopiaSoOQueMudouDepois() {
    // The cutoff is one minute ago, and velho.txt is dated a further minute earlier so that it
    // falls before the cutoff and must be skipped.
    val corte = System.currentTimeMillis() - 60_000
    arquivo("assets/index.js", "js"); arquivo("assets/img/a.png", "png")
    arquivo("assets/velho.txt", "v").setLastModified(corte - 60_000)
    val extra = arquivo("fora/extra.json", "{}")
    val icone = arquivo("icone.png", "ícone")
    val apps = mapOf("um" to "${tmp.root}/p1", "dois" to "file://${tmp.root}/p2")
    // 8 works out as 4 files times 2 projects: index.js and img/a.png, which are newer than the
    // cutoff, plus extra.json and the icon. velho.txt is left out.
    assertEquals(8, h.chamar("espelharProjeto", "file://${tmp.root}/assets", apps, "$icone", listOf("$extra"), corte.toDouble()))
    for (p in listOf("p1", "p2")) {
      val main = File(tmp.root, "$p/app/src/main")
      assertEquals("png", File(main, "assets/img/a.png").readText())
      assertEquals("{}", File(main, "assets/extra.json").readText())
      assertEquals("ícone", File(main, "res/mipmap/ic_launcher.png").readText())
      assertFalse(File(main, "assets/velho.txt").exists())
    }
    // A missing source folder and a missing icon give 0 rather than an exception.
    assertEquals(0, h.chamar("espelharProjeto", "${tmp.root}/falta", apps, "${tmp.root}/falta.png", emptyList<Any?>(), 0.0))
  }

  @Test fun listarPastaEListarPastas() {
    // b.txt is empty and vazia/funda holds nothing, so listarPasta must list files only, empty
    // ones included, while listarPastas lists every folder at any depth, relative to the root.
    val a = arquivo("raiz/res/a.xml", "12345"); arquivo("raiz/b.txt", ""); File(tmp.root, "raiz/vazia/funda").mkdirs()
    @Suppress("UNCHECKED_CAST")
    val lista = h.chamar("listarPasta", "file://${tmp.root}/raiz") as List<Map<String, Any>>
    assertEquals(setOf("res/a.xml", "b.txt"), lista.map { it["caminho"] }.toSet())
    val itemA = lista.first { it["caminho"] == "res/a.xml" }
    // Size and modification time come back as Double, and the time must match lastModified to the
    // millisecond.
    assertEquals(5.0, itemA["tamanho"]); assertEquals(a.lastModified().toDouble(), itemA["modificado"])
    assertEquals(setOf("res", "vazia", "vazia/funda"), (h.chamar("listarPastas", "${tmp.root}/raiz") as List<*>).toSet())
    assertEquals(emptyList<Any>(), h.chamar("listarPasta", "${tmp.root}/falta"))
    // A missing folder, or a file passed in place of a folder, gives an empty list.
    assertEquals(emptyList<Any>(), h.chamar("listarPastas", "$a"))
    // The Promise forms take the folder from args and resolve with the same lists.
    var resolvido: Any? = null
    val promise = object : Promise { override fun resolve(value: Any?) { resolvido = value } }
    // Each Promise class is invoked directly with an args array, and resolvido keeps whatever the
    // latest resolve passed.
    ListFilesDetailsPromise()(arrayOf("file://${tmp.root}/raiz"), promise)
    assertEquals(lista, resolvido)
    ListSubdirectoriesPromise()(arrayOf("${tmp.root}/raiz"), promise)
    assertEquals(setOf("res", "vazia", "vazia/funda"), (resolvido as List<*>).toSet())
  }

  @Test fun lerTextosIgnoraOsQueFaltam() {
    arquivo("b/um.txt", "primeiro"); arquivo("b/d/dois.txt", "segundo ç")
    // falta.txt, which is missing, and d, which is a folder, are left out of the map without
    // failing the call, and the keys stay relative to the base.
    assertEquals(mapOf("um.txt" to "primeiro", "d/dois.txt" to "segundo ç"),
      h.chamar("lerTextos", "file://${tmp.root}/b", listOf("um.txt", "d/dois.txt", "falta.txt", "d")))
  }
}

inline fun <reified T : Throwable> assertThrows(crossinline bloco: () -> Unit): T =
  org.junit.Assert.assertThrows(T::class.java) { bloco() }
