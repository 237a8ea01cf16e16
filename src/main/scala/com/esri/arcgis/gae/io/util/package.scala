package com.esri.arcgis.gae.io

import java.net.URI

import com.esri.arcgis.gae.util.GPUtil
import org.apache.hadoop.fs.Path
import org.apache.spark.sql.types.StructType

package object util {

    // Applies f to the resource and closes it afterwards, also when f throws
    def using[A, B <: {def close() : Unit}](closeable: B)(f: B => A): A =
        try {
            f(closeable)
        }
        finally {
            closeable.close()
        }

    implicit class SchemaOps(schema: StructType) {

        def indexesOfIgnoreCase(fields: String*): Seq[Int] = GPUtil.fieldIndexes(schema, fields)

        def indexOfIgnoreCase(field: String): Int = GPUtil.fieldIndex(schema, field)

        def uniqueName(expected: String): String = GPUtil.findUniqueName(schema, expected)
    }

    implicit class HadoopPathOps(path: Path) {

        def relativize(root: Path): URI = root.toUri.relativize(path.toUri)

        // Path names from the top below the root down to this path
        def parts: Seq[String] =
            // Stops at the filesystem root, whose parent is null, so the root contributes no name;
            // /a/b/c gives Seq("a", "b", "c").
            Iterator.iterate(path)(_.getParent).takeWhile(_.getParent != null).map(_.getName).toSeq.reverse
    }

    // Wraps any hasNext/next style iterator as a Scala Iterator
    def enumerate[T](iter: {
        def hasNext(): Boolean
        def next(): T
    }): Iterator[T] =
        // Calls hasNext before each next and reads lazily, so the source is consumed only as the
        // result is traversed.
        Iterator.continually(iter).takeWhile(_.hasNext()).map(_.next())
}
