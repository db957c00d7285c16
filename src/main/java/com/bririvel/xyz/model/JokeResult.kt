package com.bririvel.xyz.model

/**
 * data holds one page of jokes.
 */
data class JokeResult(var data: MutableList<Joke>)
