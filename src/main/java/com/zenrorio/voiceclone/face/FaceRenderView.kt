package com.zenrorio.voiceclone.face

import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.IntBuffer
import kotlin.math.sqrt

/**
 * Recomputes smooth per-vertex normals after positions change.
 *
 * With a triangle list, face normals are accumulated per vertex and
 * normalized; a vertex with no usable normal falls back to world +Y, which is
 * always finite. Without a triangle list, each normal points away from the
 * origin through its vertex.
 *
 * Any trailing partial triple is ignored because it cannot name a triangle.
 */
internal fun computeVertexNormals(
    positions: FloatArray,
    indices: IntArray?,
    out: FloatArray
) {
    require(out.size == positions.size) {
        "normal buffer is ${out.size}, position buffer is ${positions.size}"
    }
    // Cleared because the triangle path accumulates into out with +=.
    out.fill(0f)
    if (indices == null || indices.isEmpty()) {
        var i = 0
        while (i < out.size) {
            val x = positions[i]
            val y = positions[i + 1]
            val z = positions[i + 2]
            val len = sqrt(x * x + y * y + z * z)
            // Below 1e-6, dividing would give huge or non-finite values. A vertex at the origin
            // gets +Y.
            if (len > 1e-6f) {
                out[i] = x / len; out[i + 1] = y / len; out[i + 2] = z / len
            } else {
                out[i + 1] = 1f
            }
            i += 3
        }
        return
    }
    val vertexCount = positions.size / 3
    var ti = 0
    while (ti + 2 < indices.size) {
        val i0 = indices[ti]
        val i1 = indices[ti + 1]
        val i2 = indices[ti + 2]
        ti += 3
        // A bad index must not contribute a normal.
        if (i0 < 0 || i1 < 0 || i2 < 0) continue
        if (i0 >= vertexCount || i1 >= vertexCount || i2 >= vertexCount) continue
        val a0 = i0 * 3
        val a1 = i1 * 3
        val a2 = i2 * 3
        val ux = positions[a1] - positions[a0]
        val uy = positions[a1 + 1] - positions[a0 + 1]
        val uz = positions[a1 + 2] - positions[a0 + 2]
        val vx = positions[a2] - positions[a0]
        val vy = positions[a2 + 1] - positions[a0 + 1]
        val vz = positions[a2 + 2] - positions[a0 + 2]
        // Cross product u x v, with its direction set by the winding a0, a1, a2. Its length is
        // twice the triangle's area, so larger triangles weigh more in the sum.
        val nx = uy * vz - uz * vy
        val ny = uz * vx - ux * vz
        val nz = ux * vy - uy * vx
        out[a0] += nx; out[a0 + 1] += ny; out[a0 + 2] += nz
        out[a1] += nx; out[a1 + 1] += ny; out[a1 + 2] += nz
        out[a2] += nx; out[a2 + 1] += ny; out[a2 + 2] += nz
    }
    var i = 0
    while (i < out.size) {
        // A NaN length fails the comparison below and falls back to +Y, as does a vertex that no
        // valid triangle references.
        val len = sqrt(out[i] * out[i] + out[i + 1] * out[i + 1] + out[i + 2] * out[i + 2])
        if (len > 1e-6f) {
            out[i] /= len; out[i + 1] /= len; out[i + 2] /= len
        } else {
            out[i] = 0f; out[i + 1] = 1f; out[i + 2] = 0f
        }
        i += 3
    }
}

/**
 * The only data shape [FaceRenderView] accepts: non-empty whole triples of
 * coordinates and indices, with every index naming an existing vertex.
 *
 * Deliberately NOT `require`: a data gate reports instead of throwing.
 */
internal fun isDrawableMesh(vertices: FloatArray, indices: IntArray): Boolean {
    if (vertices.isEmpty()) return false
    if (vertices.size % 3 != 0) return false
    if (indices.isEmpty()) return false
    if (indices.size % 3 != 0) return false
    val vertexCount = vertices.size / 3
    // until excludes vertexCount, so 4000 vertices accept indices 0..3999.
    return indices.all { it in 0 until vertexCount }
}

/**
 * The returned buffer is the ByteBuffer itself. Writes go through the float view, so its position
 * stays 0. Native order makes native readers see the floats as written.
 */
internal fun FloatArray.toBuffer(): Buffer =
    ByteBuffer.allocateDirect(size * 4).order(ByteOrder.nativeOrder()).also {
        it.asFloatBuffer().apply {
            put(this@toBuffer)
            position(0)
        }
    }

/**
 * Direct, native-endian IntBuffer holding [names], positioned at the start.
 */
internal fun directIntBuffer(vararg names: Int): IntBuffer =
    ByteBuffer.allocateDirect(names.size * 4).order(ByteOrder.nativeOrder())
        .asIntBuffer().apply {
            put(names)
            position(0)
        }
