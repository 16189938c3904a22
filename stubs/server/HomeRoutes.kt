package stubs.server

/** The backend stand-in's calls of the home screens. */
internal fun CourierServer.homeRoutes() {
}
