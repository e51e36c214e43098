package LorroBex;

class HeaderDecoder extends AsnInteger {
}
