package top.myrest.myflow.db

import org.dizitart.no2.objects.Id

/**
 * A document stored in its own repository, identified by [id]. Subclasses carry
 * `@InheritIndices` so that the id field is found here.
 */
abstract class BaseDoc<ID : Comparable<ID>>(@field:Id var id: ID? = null)
