package LorroBex;

class BodyDecoder extends PfxContentInfo {
}
