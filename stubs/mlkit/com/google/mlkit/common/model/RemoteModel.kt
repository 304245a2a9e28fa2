// Stand-in for ML Kit's RemoteModel: a model known by its language code.
package com.google.mlkit.common.model

open class RemoteModel(val language: String)
