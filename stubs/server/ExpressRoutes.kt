package stubs.server

/** The backend stand-in's calls of the express screens. */
internal fun CourierServer.expressRoutes() {
}
