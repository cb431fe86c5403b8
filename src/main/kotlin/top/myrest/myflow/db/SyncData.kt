package top.myrest.myflow.db

import top.myrest.myflow.enumeration.DataModifyMethod

/**
 * One change of a repository's document, exchanged with other devices.
 */
data class SyncData<T>(val repoName: String, val timestamp: Long, val method: DataModifyMethod, val doc: T)
