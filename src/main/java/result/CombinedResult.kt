package result

/** What the startup checks combine: the latest privacy version, the countries and the routing status. */
class CombinedResult<V, C, S>(val version: V?, val countries: C, val status: S)
