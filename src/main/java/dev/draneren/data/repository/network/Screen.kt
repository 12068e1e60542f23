/*
 * Holds an ApiRepository, a new one unless passed in, and declares nothing else.
 */
package dev.draneren.data.repository.network

class Screen(val repository: ApiRepository = ApiRepository()){

}
